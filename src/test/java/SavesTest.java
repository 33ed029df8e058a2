/*
 * Exercises ValheimFiles and ValheimAutoBackup on a fresh temporary folder per test. The tests
 * cover which files a backup copies, newest-first ordering of backup folders, refusal of bad zip
 * entries, leaving an earlier archive intact when archiving fails, and automatic snapshots being
 * reused and pruned to ten. saves() builds a save tree that mixes real saves with files that must
 * be left out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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

class SavesTest {
	@TempDir Path dir;

	/**
	 * Builds a saves folder with a character file at its top and worlds in worlds_local. Among the
	 * worlds are a complete World pair, a Lonely.db with no .fwl partner, and a text file. Returns
	 * the top folder.
	 */
	Path saves() throws Exception {
		Path saves = Files.createDirectories(dir.resolve("saves/worlds_local"));
		Files.writeString(saves.resolve("World.db"), "db");
		Files.writeString(saves.resolve("World.fwl"), "fwl");
		Files.writeString(saves.resolve("Lonely.db"), "no partner");
		Files.writeString(saves.resolve("notes.txt"), "not a save");
		Files.writeString(saves.getParent().resolve("Astrid.fch"), "character");
		return saves.getParent();
	}

	@Test
	void backupCopiesOnlySaveFiles() throws Exception {
		Path copy = ValheimFiles.copySaves(saves(), dir.resolve("backups"), "Valheim");
		try (var files = Files.walk(copy)) {
			// The expected list leaves out Lonely.db and notes.txt: the .db without its .fwl and
			// the non-save file are not copied.
			assertEquals(List.of("Astrid.fch", "worlds_local/World.db", "worlds_local/World.fwl"),
				files.filter(Files::isRegularFile).map(file -> copy.relativize(file).toString()).sorted().toList());
		}
	}

	@Test
	void backupsSortNewestFirstWhateverTheirKind() throws Exception {
		// The folders are created out of order. "Other" lacks the Valheim prefix and must not be
		// listed at all.
		for (String name : new String[] {"Valheim-2026-01-01T00-00-00Z-a", "Valheim-Auto-2026-02-01T00-00-00Z-b", "Valheim-2026-03-01T00-00-00Z-c", "Other"})
			Files.createDirectories(dir.resolve(name));
		// The order follows the timestamp in each name, newest first. Automatic and manual folders
		// are mixed in one list.
		assertEquals(List.of("Valheim-2026-03-01T00-00-00Z-c", "Valheim-Auto-2026-02-01T00-00-00Z-b", "Valheim-2026-01-01T00-00-00Z-a"),
			ValheimFiles.backups(dir).stream().map(path -> path.getFileName().toString()).toList());
	}

	@Test
	void restoreRefusesInvalidEntries() throws Exception {
		// The entry names cover a parent-directory escape, a name that is not a save, and an empty
		// path segment. Each one must make restoreArchive throw.
		for (String name : new String[] {"../World.db", "notes.txt", "a//World.db"}) {
			Path zip = dir.resolve("bad.zip");
			// Each pass recreates bad.zip with a single one-byte entry under the current name.
			try (var out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) { out.putNextEntry(new java.util.zip.ZipEntry(name)); out.write(1); }
			assertThrows(IOException.class, () -> ValheimFiles.restoreArchive(zip, dir), name);
		}
	}

	@Test
	void archiveWithoutSavesLeavesTheTargetAsItWas() throws Exception {
		Path target = Files.writeString(dir.resolve("backup.zip"), "earlier archive");
		Path backup = Files.createDirectories(dir.resolve("Valheim-empty"));
		Files.writeString(backup.resolve("notes.txt"), "not a save");
		assertThrows(IOException.class, () -> ValheimFiles.archiveBackup(backup, target));
		// The failed archive leaves the earlier content of the target untouched.
		assertEquals("earlier archive", Files.readString(target));
		// Only the target and the backup folder remain in dir, so the failure leaves no partial or
		// temporary file behind.
		try (var left = Files.list(dir)) { assertEquals(2, left.count()); }
	}

	@Test
	void autoSnapshotReusesWhileUnchangedAndKeepsTen() throws Exception {
		Path backups = dir.resolve("backups");
		// An empty saves folder gives null before any backups folder exists.
		assertNull(ValheimAutoBackup.snapshot(Files.createDirectories(dir.resolve("empty")), backups));
		Path saves = saves();
		// A manual backup made first must survive all the pruning below.
		Path manual = ValheimFiles.copySaves(saves, backups, "Valheim");
		ValheimAutoBackup.Snapshot first = ValheimAutoBackup.snapshot(saves, backups);
		// Unchanged saves give an equal record: the same fingerprint and the same folder, with no
		// new copy.
		assertEquals(first, ValheimAutoBackup.snapshot(saves, backups));
		ValheimAutoBackup.Snapshot last = first;
		// Each of the 11 edits changes the fingerprint, so each call makes a new copy. With the
		// first snapshot that is 12 automatic copies, pruned to 10.
		for (int change = 0; change < 11; change++) {
			Files.writeString(saves.resolve("Astrid.fch"), "character " + change);
			last = ValheimAutoBackup.snapshot(saves, backups);
		}
		assertTrue(Files.isDirectory(last.directory()) && Files.isDirectory(manual));
		// Only folders named Valheim-Auto- are counted, so the manual copy does not affect the
		// count of ten.
		assertEquals(10, ValheimFiles.backups(backups).stream().filter(path -> path.getFileName().toString().startsWith("Valheim-Auto-")).count());
		assertEquals(ValheimFiles.saveFingerprint(saves), last.fingerprint());
	}
}
