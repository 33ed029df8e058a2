/*
 * Static helpers for the Valheim file operations: downloading and verifying packs by size and
 * SHA-256, picking save files and copying them into named backup folders, fingerprinting saves,
 * zipping backups and unpacking those ZIPs. Each write goes into a temporary folder beside its
 * destination, which is renamed into place only when complete. removeTree in finally clears what
 * is left. saveFiles decides which saves count, and validSaveEntry applies the same extension
 * rules to names written to or read from backup ZIPs.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class ValheimFiles {
	/**
	 * 8 GiB cap on a pack's declared size.
	 */
	private static final long PACK_LIMIT = 8L * 1024 * 1024 * 1024;

	private ValheimFiles() {
	}

	static Path download(DesktopProject.Pack pack, Path tempRoot, IntConsumer progress) throws IOException, InterruptedException {
		if (pack.size() < 1 || pack.size() > PACK_LIMIT || !pack.sha256().matches("[a-f0-9]{64}")) throw new IOException("Invalid archive metadata");
		// Keeps the first 42 code points and turns everything but letters, digits, "_" and "-"
		// into "-". Example: "My Pack!" becomes "My-Pack-".
		String readable = pack.name().codePoints().limit(42).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString().replaceAll("[^\\p{L}\\p{N}_-]", "-");
		// The first 12 checksum hex digits keep packs with the same display name from sharing a
		// file.
		Path target = tempRoot.resolve("Valheim-" + readable + "-" + pack.sha256().substring(0, 12) + ".zip");
		// A file already in place that passes verification is reused without downloading.
		if (verified(target, pack)) { progress.accept(100); return target; }
		// An existing file that fails verification is never overwritten. The space check uses the
		// declared pack size.
		if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) || Files.getFileStore(tempRoot).getUsableSpace() < pack.size()) throw new IOException("Destination occupied or insufficient disk space");
		Path staging = Files.createTempDirectory(tempRoot, ".valheim-download-");
		try {
			// Progress stays at 99 or below while downloading, and 100 is reported only after
			// verification and the move.
			Path downloaded = PackDownload.fetch(pack.url(), staging, readable, pack.size(), percent -> progress.accept(Math.min(99, percent)));
			if (!verified(downloaded, pack)) throw new IOException("Archive size or checksum mismatch");
			try {
				Files.move(downloaded, target);
			} catch (FileAlreadyExistsException error) {
				// Another download may have placed the same file first; that is accepted only if
				// the existing file verifies.
				if (!verified(target, pack)) throw error;
			}
			progress.accept(100);
			return target;
		} finally {
			removeTree(staging);
		}
	}

	/**
	 * Checks run in order: regular file, exact size, SHA-256, then opening as a ZIP with at least
	 * one entry. A ZipException yields false, but other I/O errors propagate.
	 */
	static boolean verified(Path archive, DesktopProject.Pack pack) throws IOException {
		if (!Files.isRegularFile(archive, LinkOption.NOFOLLOW_LINKS) || Files.size(archive) != pack.size() || !sha256(archive).equals(pack.sha256())) return false;
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			return zip.size() > 0;
		} catch (ZipException error) {
			return false;
		}
	}

	static String sha256(Path file) throws IOException {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream input = Files.newInputStream(file)) {
				byte[] buffer = new byte[65_536];
				int read;
				while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
			}
			// HexFormat.of() gives lowercase hex, the same form the pack checksum must match.
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException error) {
			throw new IOException(error);
		}
	}

	static List<Path> backups(Path root) throws IOException {
		if (!Files.isDirectory(root)) return List.of();
		try (Stream<Path> entries = Files.list(root)) {
			// Stripping "Valheim-Auto-" to "Valheim-" for comparison makes automatic and manual
			// backups sort together by the timestamp that follows, newest first because of
			// reversed().
			return entries.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
				.filter(path -> path.getFileName().toString().startsWith("Valheim-"))
				.sorted(Comparator.comparing((Path path) -> path.getFileName().toString().replaceFirst("^Valheim-Auto-", "Valheim-")).reversed())
				.toList();
		}
	}

	static List<Path> saveFiles(Path directory) throws IOException {
		try (Stream<Path> entries = Files.walk(directory)) {
			// Character files (.fch) always count. A .db or .fwl counts only when the file with
			// the same base name and the other extension sits beside it, so "World.db" is kept
			// only with "World.fwl". Sorting fixes the order for fingerprinting.
			return entries.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
				.filter(path -> {
					String name = path.getFileName().toString();
					String lower = name.toLowerCase(Locale.ROOT);
					if (lower.endsWith(".fch")) return true;
					if (!lower.endsWith(".db") && !lower.endsWith(".fwl")) return false;
					String counterpart = lower.endsWith(".db") ? ".fwl" : ".db";
					return Files.isRegularFile(path.resolveSibling(name.substring(0, name.lastIndexOf('.')) + counterpart), LinkOption.NOFOLLOW_LINKS);
				})
				.sorted()
				.toList();
		} catch (UncheckedIOException error) {
			// Files.walk reports traversal errors as UncheckedIOException; unwrapping restores the
			// checked IOException.
			throw error.getCause();
		}
	}

	static String saveFingerprint(Path saves) throws IOException {
		Path root = saves.toRealPath();
		List<Path> files = saveFiles(root);
		if (files.isEmpty()) throw new IOException("No Valheim world or character files found");
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			for (Path file : files) {
				// For each file, the digest takes its relative path, a zero byte as separator,
				// then the raw 32-byte file hash, so the same names and contents give the same
				// fingerprint.
				digest.update(root.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
				digest.update(HexFormat.of().parseHex(sha256(file)));
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException error) {
			throw new IOException(error);
		}
	}

	static Path copySaves(Path saves, Path backups, String prefix) throws IOException {
		return copySaves(saves, backups, prefix, null);
	}

	static Path copySaves(Path saves, Path backups, String prefix, String expectedFingerprint) throws IOException {
		Path root = saves.toRealPath();
		Files.createDirectories(backups);
		backups = backups.toRealPath();
		// Both paths are real paths, so a link cannot hide a backup folder inside the saves being
		// walked.
		if (backups.startsWith(root)) throw new IOException("The backup cannot be inside the saves directory");
		List<Path> files = saveFiles(root);
		if (files.isEmpty()) throw new IOException("No Valheim world or character files found");
		Path staging = Files.createTempDirectory(backups, ".valheim-backup-");
		try {
			Files.walkFileTree(root, new SaveStagingVisitor(staging, root));
			// A null fingerprint skips this check. Otherwise the copy must match the fingerprint
			// the caller took earlier, which catches saves changed mid-copy.
			if (expectedFingerprint != null && !expectedFingerprint.equals(saveFingerprint(staging))) throw new IOException("Valheim saves changed during the backup");
			// The name is prefix, the timestamp with ':' replaced by '-', and the temporary
			// folder's random suffix. After the rename, the removeTree in finally finds nothing to
			// delete.
			return Files.move(staging, backups.resolve(prefix + "-" + Instant.now().toString().replace(':', '-') + "-" + staging.getFileName().toString().substring(".valheim-backup-".length())));
		} finally {
			removeTree(staging);
		}
	}

	static void archiveBackup(Path backup, Path target) throws IOException {
		Path root = backup.toRealPath();
		// The ZIP is written to a temporary file beside the target and moved over it only when
		// complete, so a failed archive leaves no partial file and keeps what the target held.
		Path staging = Files.createTempFile(target.toAbsolutePath().getParent(), ".valheim-archive-", ".zip");
		try {
			try (Stream<Path> files = Files.walk(root); ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(staging))) {
				int count = 0; long bytes = 0;
				for (Path file : files.sorted().toList()) {
					if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
					// Entry names always use "/", whatever the platform separator.
					String name = root.relativize(file).toString().replace(File.separatorChar, '/');
					if (!validSaveEntry(name)) continue;
					bytes += Files.size(file);
					// Limits of 4096 files and 512 MiB are checked before each entry is written.
					if (++count > 4096 || bytes > 512L * 1024 * 1024) throw new IOException("Backup exceeds cloud limits");
					// A fixed 1980 entry time makes entry timestamps independent of file times.
					ZipEntry entry = new ZipEntry(name); entry.setTimeLocal(LocalDateTime.of(1980, 1, 1, 0, 0)); zip.putNextEntry(entry); Files.copy(file, zip); zip.closeEntry();
				}
				if (count == 0) throw new IOException("No Valheim saves to archive");
			}
			Files.move(staging, target, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			removeTree(staging);
		}
	}

	static Path restoreArchive(Path archive, Path backups) throws IOException {
		Path staging = Files.createTempDirectory(backups, ".valheim-restore-");
		try {
			try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
				ZipEntry entry; int count = 0; long bytes = 0; byte[] buffer = new byte[65_536]; Set<String> names = new HashSet<>();
				while ((entry = zip.getNextEntry()) != null) {
					// Lowercased names catch pairs such as "World.db" and "world.DB", which would
					// collide on case-insensitive file systems.
					String name = entry.getName(); if (++count > 4096 || !validSaveEntry(name) || !names.add(name.toLowerCase(Locale.ROOT))) throw new IOException("Invalid save archive entry");
					Path output = staging.resolve(name).normalize(); if (!output.startsWith(staging)) throw new IOException("Invalid save archive path");
					Files.createDirectories(output.getParent());
					try (OutputStream destination = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
						// The 512 MiB total is checked before each write, summed across all
						// entries.
						int read; while ((read = zip.read(buffer)) != -1) { bytes += read; if (bytes > 512L * 1024 * 1024) throw new IOException("Backup exceeds restore limit"); destination.write(buffer, 0, read); }
					}
				}
				if (count == 0) throw new IOException("Backup is empty");
			}
			// The finished folder is renamed to "Restored-Valheim-" plus the temporary folder's
			// random suffix.
			return Files.move(staging, backups.resolve("Restored-Valheim-" + staging.getFileName().toString().substring(".valheim-restore-".length())));
		} finally {
			removeTree(staging);
		}
	}

	private static boolean validSaveEntry(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		// Names must be at most 768 characters, end in .db, .fwl or .fch in any case, and contain
		// no control characters or any of \ : * ? " < > |.
		if (name.length() > 768 || !(lower.endsWith(".db") || lower.endsWith(".fwl") || lower.endsWith(".fch")) || name.chars().anyMatch(c -> Character.isISOControl(c) || "\\:*?\"<>|".indexOf(c) >= 0)) return false;
		// The limit of -1 keeps empty trailing segments, so "/World.db", "a//World.db" and "a/"
		// are all rejected along with "." and ".." segments.
		return Arrays.stream(name.split("/", -1)).noneMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."));
	}

	static void removeTree(Path root) throws IOException {
		if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
		try (Stream<Path> paths = Files.walk(root)) {
			// Reverse order puts children before their parents, so each folder is already empty
			// when it is deleted.
			for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
		}
	}
}
