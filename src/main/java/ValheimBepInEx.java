/*
 * Installs the BepInEx loader pack into a Valheim game folder without overwriting an existing
 * loader. install resolves the real folder and checks it, then downloads the pack into a temporary
 * folder inside the game folder. installVerified checks the ZIP against the pack's size and
 * SHA-256 and unpacks only the loader entries into a second temporary folder. It then checks that
 * the required files are present and hands off to publish, which moves each top-level item into
 * the game folder and moves them back if any move fails. Both temporary folders are deleted in
 * finally blocks, whether the install succeeds or fails.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ValheimBepInEx {
	/**
	 * Only entries under this prefix are extracted, and the prefix is stripped to give the path
	 * relative to the game folder.
	 */
	private static final String ZIP_ROOT = "BepInExPack_Valheim/";
	/**
	 * These names mark an existing loader, must all exist after unpacking, and are moved by
	 * publish in this order.
	 */
	private static final List<String> TARGETS = List.of("BepInEx", ".doorstop_version", "doorstop_config.ini", "winhttp.dll");
	/**
	 * Cap of 16 MiB on decompressed bytes, summed over all extracted entries.
	 */
	private static final long MAX_EXTRACTED_BYTES = 16L * 1024 * 1024;

	private ValheimBepInEx() {
	}

	/**
	 * Both checks use NOFOLLOW_LINKS, so symbolic links in place of the executable or data folder
	 * do not count; null yields false.
	 */
	static boolean gameDirectory(Path directory) {
		return directory != null && Files.isRegularFile(directory.resolve("valheim.exe"), LinkOption.NOFOLLOW_LINKS)
			&& Files.isDirectory(directory.resolve("valheim_Data"), LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * A path counts if it exists in any form, including a dangling link, because links are not
	 * followed.
	 */
	static boolean hasExistingLoader(Path gameDirectory) {
		return TARGETS.stream().anyMatch(path -> Files.exists(gameDirectory.resolve(path), LinkOption.NOFOLLOW_LINKS));
	}

	static Path install(DesktopProject.Pack pack, Path gameDirectory) throws IOException, InterruptedException {
		// toRealPath resolves links and throws if the folder does not exist, so the later checks
		// and the staging folder all use the actual location.
		Path realGameDirectory = gameDirectory.toRealPath();
		if (!gameDirectory(realGameDirectory)) throw new IOException("Valheim.exe and valheim_Data are required");
		if (hasExistingLoader(realGameDirectory)) throw new FileAlreadyExistsException("BepInEx or Doorstop");
		Path staging = Files.createTempDirectory(realGameDirectory, ".pg-bepinex-");
		try {
			// The progress callback discards its values, because this path reports no download
			// progress.
			return installVerified(pack, ValheimFiles.download(pack, staging, percent -> {}), realGameDirectory);
		} finally {
			// Deleting the staging folder also removes the downloaded ZIP, since download wrote it
			// there.
			ValheimFiles.removeTree(staging);
		}
	}

	/**
	 * The game-folder and loader checks are repeated so this method enforces its own preconditions
	 * when called with a ZIP already on disk.
	 */
	static Path installVerified(DesktopProject.Pack pack, Path zip, Path gameDirectory) throws IOException {
		if (!gameDirectory(gameDirectory)) throw new IOException("Valheim.exe and valheim_Data are required");
		if (hasExistingLoader(gameDirectory)) throw new FileAlreadyExistsException("BepInEx or Doorstop");
		if (!ValheimFiles.verified(zip, pack)) throw new IOException("BepInEx ZIP checksum mismatch");
		// Staging inside the game folder keeps the final Files.move calls within one file system.
		Path staging = Files.createTempDirectory(gameDirectory, ".pg-bepinex-files-");
		try {
			unpack(zip, staging);
			// createDirectory throws if BepInEx is absent or plugins already exists, so the pack
			// must supply the one and not the other.
			Files.createDirectory(staging.resolve("BepInEx/plugins"));
			// unpack skips entries it does not need rather than failing, so a missing required
			// item is only detected here.
			for (String target : TARGETS) if (!Files.exists(staging.resolve(target))) throw new IOException("Missing BepInEx file: " + target);
			if (!Files.isRegularFile(staging.resolve("BepInEx/core/BepInEx.dll"))) throw new IOException("Missing BepInEx core");
			publish(staging, gameDirectory);
			return gameDirectory;
		} finally {
			ValheimFiles.removeTree(staging);
		}
	}

	private static void unpack(Path zip, Path target) throws IOException {
		// A single running total across entries, so many small entries are limited together.
		long total = 0;
		try (ZipFile archive = new ZipFile(zip.toFile())) {
			Enumeration<? extends ZipEntry> entries = archive.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith(ZIP_ROOT)) continue;
				String install = name.substring(ZIP_ROOT.length());
				// Example: "BepInExPack_Valheim/BepInEx/core/BepInEx.dll" becomes
				// "BepInEx/core/BepInEx.dll" and is kept; "BepInExPack_Valheim/changelog.txt"
				// becomes "changelog.txt" and is skipped, since it is neither a target nor under
				// BepInEx/.
				if (!TARGETS.contains(install) && !install.startsWith("BepInEx/")) continue;
				// The allowed character set excludes backslashes and drive colons, and the "//"
				// test rejects empty path segments.
				if (!install.matches("[A-Za-z0-9._/-]+") || install.contains("//")) throw new IOException("Invalid BepInEx ZIP path");
				for (String part : install.split("/")) if (part.equals(".") || part.equals("..")) throw new IOException("Invalid BepInEx ZIP path");
				Path out = target.resolve(install).normalize();
				// After normalizing, the path must still lie under the staging folder; this is a
				// final containment check beyond the segment tests.
				if (!out.startsWith(target)) throw new IOException("Invalid BepInEx ZIP path");
				Files.createDirectories(out.getParent());
				// CREATE_NEW makes a second entry with the same name fail instead of overwriting
				// the first.
				try (InputStream in = archive.getInputStream(entry); OutputStream output = Files.newOutputStream(out, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
					byte[] buffer = new byte[16 * 1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						total += read;
						// The limit is checked before each write, so no more than 16 MiB is ever
						// written to disk.
						if (total > MAX_EXTRACTED_BYTES) throw new IOException("BepInEx ZIP is too large");
						output.write(buffer, 0, read);
					}
				}
			}
		}
	}

	/**
	 * Files.move has no REPLACE_EXISTING option, so it fails if a target appeared since the check.
	 * On failure, the items already moved are moved back to staging, any rollback errors are
	 * attached as suppressed, and the first error is rethrown.
	 */
	private static void publish(Path staging, Path gameDirectory) throws IOException {
		List<String> moved = new ArrayList<>();
		try {
			for (String target : TARGETS) {
				Files.move(staging.resolve(target), gameDirectory.resolve(target));
				moved.add(target);
			}
		} catch (IOException error) {
			for (String target : moved) try { Files.move(gameDirectory.resolve(target), staging.resolve(target)); } catch (IOException rollback) { error.addSuppressed(rollback); }
			throw error;
		}
	}
}
