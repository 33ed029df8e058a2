/*
 * Checks DesktopProject against a project file placed on a separate class loader and against no
 * file at all, then the once-per-version server seeding and the saved language choice. Each
 * Preferences test works in a node with a random name, so runs start empty and do not read each
 * other's settings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectTest {
	/**
	 * An empty class that is loaded again through its own loader in the first test, so that
	 * DesktopProject's resource lookup goes through that loader.
	 */
	static class Owner {
	}

	@Test
	void readsTheProjectFileOnTheOwnersClasspath() throws Exception {
		// The loader's parent is null, so it does not ask the test classpath. It finds the
		// properties file in stubs/classpath and Owner in the compiled test classes.
		URL[] urls = {Path.of("stubs/classpath").toUri().toURL(), Owner.class.getProtectionDomain().getCodeSource().getLocation()};
		DesktopProject project = new DesktopProject(new URLClassLoader(urls, null).loadClass("ProjectTest$Owner"));
		assertTrue(project.configured());
		assertEquals(new DesktopProject.Server("Fjordhall Local Stub", "127.0.0.1:2456", "MODDED", 2457), project.servers().get(0));
		// The second server has no queryPort key, so it falls back to 0.
		assertEquals(0, project.servers().get(1).queryPort());
		assertEquals(List.of(303L, 168L), project.packs().stream().map(DesktopProject.Pack::size).toList());
		assertEquals("KIT", project.entries(true).get(0).category());
		// A product without a url key gets a null URI rather than an exception.
		assertNull(project.entries(true).get(1).url());
		assertEquals("RAID", project.entries(false).get(1).category());
		assertEquals(URI.create("http://127.0.0.1:8765/store/"), project.store(URI.create("https://fallback/")));
		// The test class's own loader finds no project file, so every list is empty and each
		// address getter returns its fallback.
		DesktopProject none = new DesktopProject(ProjectTest.class);
		assertFalse(none.configured());
		assertTrue(none.servers().isEmpty() && none.packs().isEmpty() && none.entries(false).isEmpty());
		assertEquals(URI.create("https://fallback/"), none.forum(URI.create("https://fallback/")));
	}

	@Test
	void seedsServersOncePerVersion() {
		Preferences settings = Preferences.userRoot().node("test-" + UUID.randomUUID());
		settings.put("servers", "Mine\tmine.example:2456\tVANILLA");
		List<String> project = List.of("A\ta.example:2456\tMODDED\t2457", "Same\tmine.example:2456\tHARDCORE");
		DesktopProject.updateServers(settings, project, 1);
		// Trace: "Same" shares mine.example:2456 with the stored line and is dropped, while "A" is
		// new and goes in front of the stored line.
		assertEquals("A\ta.example:2456\tMODDED\t2457\nMine\tmine.example:2456\tVANILLA", settings.get("servers", ""));
		settings.put("servers", "Mine\tmine.example:2456\tVANILLA");
		// The user has removed "A" again. Version 1 is already recorded, so the call returns early
		// and the removal holds.
		DesktopProject.updateServers(settings, project, 1);
		assertEquals("Mine\tmine.example:2456\tVANILLA", settings.get("servers", ""));
		// A higher version seeds again, putting only the new address in front.
		DesktopProject.updateServers(settings, List.of("B\tb.example:2456\tVANILLA"), 2);
		assertEquals("B\tb.example:2456\tVANILLA\nMine\tmine.example:2456\tVANILLA", settings.get("servers", ""));
	}

	@Test
	void languageFallsBackToUkrainianAndKeepsTheChoice() {
		Preferences settings = Preferences.userRoot().node("test-" + UUID.randomUUID());
		// In an empty node, read falls back to the "uk" code it is given, which is Ukrainian.
		LauncherLanguage language = DesktopGameLanguage.read(settings, "uk");
		assertEquals("uk", DesktopGameLanguage.code(language));
		assertEquals("Так", DesktopGameLanguage.text(language, "Так", "Yes"));
		DesktopGameLanguage.save(settings, LauncherLanguage.ENGLISH);
		// Once English is saved, the stored code wins over the "uk" fallback.
		assertEquals("Yes", DesktopGameLanguage.text(DesktopGameLanguage.read(settings, "uk"), "Так", "Yes"));
	}
}
