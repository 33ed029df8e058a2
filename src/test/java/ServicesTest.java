/*
 * Runs the download, loader install, cloud-save, forum sign-in and Steam query code against the
 * local stub process that Stubs starts once before all tests. Addresses and ports come from the
 * valheim.* system properties. starter() gives each test the real starter pack's size and checksum
 * but a download address on the stub.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServicesTest {
	@TempDir Path dir;

	/**
	 * Stubs.start returns at once if the process is already running, so other test classes can
	 * call it too.
	 */
	@BeforeAll
	static void stubs() throws Exception { Stubs.start(); }

	/**
	 * Takes the first pack from valheim-base.properties and keeps its name, declared size, sha256
	 * and edition. Only the url is replaced, with the /files/ route on the address in
	 * valheim.forum.
	 */
	static DesktopProject.Pack starter() throws IOException {
		java.util.Properties properties = new java.util.Properties();
		try (var input = ServicesTest.class.getResourceAsStream("/valheim-base.properties")) { properties.load(input); }
		DesktopProject.Pack pack = DesktopProject.packs(properties).get(0);
		return new DesktopProject.Pack(pack.name(), URI.create(System.getProperty("valheim.forum")).resolve("files/BepInExPack_Valheim.zip"), pack.size(), pack.sha256(), pack.edition());
	}

	@Test
	void downloadVerifiesTheStarterPack() throws Exception {
		DesktopProject.Pack pack = starter();
		// A one-element array holds the value because the lambda cannot assign a local variable.
		// The -1 would show that no percent was ever reported.
		int[] last = {-1};
		Path zip = ValheimFiles.download(pack, dir, percent -> last[0] = percent);
		assertTrue(ValheimFiles.verified(zip, pack));
		// PackDownload reports total * 100 / size, so a body of exactly the declared size ends at
		// 100.
		assertEquals(100, last[0]);
	}

	@Test
	void downloadRefusesMismatchOversizeAndMissingFiles() throws Exception {
		DesktopProject.Pack pack = starter();
		// The right size with a wrong checksum must fail with this exact message.
		IOException mismatch = assertThrows(IOException.class, () -> ValheimFiles.download(new DesktopProject.Pack("a", pack.url(), pack.size(), "0".repeat(64), ""), dir, percent -> {}));
		assertEquals("Archive size or checksum mismatch", mismatch.getMessage());
		// With the declared size one byte short, the last read pushes the total over the size and
		// the download is refused.
		assertThrows(IOException.class, () -> ValheimFiles.download(new DesktopProject.Pack("b", pack.url(), pack.size() - 1, pack.sha256(), ""), dir, percent -> {}));
		// The stub answers 404 for a missing file, and any status other than 200 is refused.
		assertThrows(IOException.class, () -> ValheimFiles.download(new DesktopProject.Pack("c", pack.url().resolve("missing.zip"), pack.size(), pack.sha256(), ""), dir, percent -> {}));
		// After all three failures dir is empty, so no downloaded file is left behind.
		try (var left = Files.list(dir)) { assertEquals(0, left.count()); }
	}

	@Test
	void installPutsTheLoaderIntoAGameFolderOnce() throws Exception {
		// An executable and a data folder make dir look like a game folder to the installer.
		Files.createFile(dir.resolve("valheim.exe"));
		Files.createDirectory(dir.resolve("valheim_Data"));
		ValheimBepInEx.install(starter(), dir);
		for (String name : new String[] {"BepInEx/core/BepInEx.dll", ".doorstop_version", "doorstop_config.ini", "winhttp.dll"}) assertTrue(Files.isRegularFile(dir.resolve(name)), name);
		assertTrue(Files.isDirectory(dir.resolve("BepInEx/plugins")));
		// A second install into the same folder throws FileAlreadyExistsException rather than
		// overwriting.
		assertThrows(FileAlreadyExistsException.class, () -> ValheimBepInEx.install(starter(), dir));
	}

	@Test
	void cloudListsUploadsRestoresAndDeletes() throws Exception {
		// Signs in through the stub's confirm page. Each name gets its own member id, and
		// therefore its own cloud archive list.
		ForumIdentity identity = Stubs.signIn("Astrid", "confirm");
		ValheimCloudClient cloud = new ValheimCloudClient(identity);
		Path saves = Files.createDirectories(dir.resolve("saves"));
		Files.writeString(saves.resolve("Astrid.fch"), "character");
		Path backup = ValheimFiles.copySaves(saves, dir.resolve("backups"), "Valheim");
		cloud.upload(backup);
		ValheimCloudClient.Listing listing = cloud.list();
		assertEquals(1, listing.archives().size());
		// The quota reported by the listing is the 1,048,576 bytes the stub was started with.
		assertEquals(1048576, listing.quota());
		Path restored = cloud.restore(listing.archives().get(0), Files.createDirectories(dir.resolve("restored")));
		// Restoring creates a new folder, named with the Restored-Valheim- prefix, inside the
		// given target.
		assertTrue(restored.getFileName().toString().startsWith("Restored-Valheim-"));
		assertEquals("character", Files.readString(restored.resolve("Astrid.fch")));
		cloud.delete(listing.archives().get(0));
		assertEquals(0, cloud.list().archives().size());
	}

	@Test
	void cloudRefusesPastQuotaAndAfterSignOut() throws Exception {
		ForumIdentity identity = Stubs.signIn("Bjorn", "confirm");
		ValheimCloudClient cloud = new ValheimCloudClient(identity);
		Path saves = Files.createDirectories(dir.resolve("saves"));
		// The 1,200,000 random bytes come from a fixed seed, so the upload is the same each run
		// and exceeds the quota. The stub answers 413 with quota_exceeded, which becomes the
		// exception message.
		byte[] noise = new byte[1_200_000];
		new Random(1).nextBytes(noise);
		Files.write(saves.resolve("Bjorn.fch"), noise);
		IOException full = assertThrows(IOException.class, () -> cloud.upload(ValheimFiles.copySaves(saves, dir.resolve("backups"), "Valheim")));
		assertEquals("quota_exceeded", full.getMessage());
		// Signing out makes the stub drop the session, so the next list gets 401 with
		// session_required.
		identity.signOut();
		assertEquals("session_required", assertThrows(IOException.class, cloud::list).getMessage());
	}

	@Test
	void signInFailsWhenRefused() throws Exception {
		// The refuse answer makes the next poll return 403 with "refused", and await turns that
		// error into the IOException message.
		assertEquals("refused", assertThrows(IOException.class, () -> Stubs.signIn("Sigrid", "refuse")).getMessage());
	}

	@Test
	void queryReadsPlayersAndCapacity() throws Exception {
		// The stub was started with players=3 and capacity=10, and its info reply carries these
		// two bytes.
		RustQuery.Status status = RustQuery.read("127.0.0.1", Stubs.QUERY);
		assertEquals(3, status.players());
		assertEquals(10, status.capacity());
		// The socket is bound but never answers, so each receive in RustQuery.read times out after
		// three seconds. The SocketTimeoutException is an IOException.
		try (DatagramSocket silent = new DatagramSocket(0)) {
			assertThrows(IOException.class, () -> RustQuery.read("127.0.0.1", silent.getLocalPort()));
		}
	}
}
