/*
 * The automatic save snapshot: null when the save folder holds no saves; otherwise the newest
 * "Valheim-Auto-" backup is reused while the saves are unchanged, else a new one is copied. The 10
 * latest automatic copies stay; manual "Valheim-" backups are never touched.
 */
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

final class ValheimAutoBackup {
	private static final String PREFIX = "Valheim-Auto";
	private static final int KEEP = 10;

	record Snapshot(String fingerprint, Path directory) {
	}

	private ValheimAutoBackup() {
	}

	static Snapshot snapshot(Path saves, Path backups) throws IOException {
		if (ValheimFiles.saveFiles(saves.toRealPath()).isEmpty()) return null;
		String fingerprint = ValheimFiles.saveFingerprint(saves);
		List<Path> automatic = automatic(backups);
		if (!automatic.isEmpty() && ValheimFiles.saveFingerprint(automatic.get(0)).equals(fingerprint)) return new Snapshot(fingerprint, automatic.get(0));
		Path copy = ValheimFiles.copySaves(saves, backups, PREFIX, fingerprint);
		List<Path> kept = automatic(backups);
		for (Path old : kept.subList(Math.min(KEEP, kept.size()), kept.size())) if (!old.equals(copy)) ValheimFiles.removeTree(old);
		return new Snapshot(fingerprint, copy);
	}

	private static List<Path> automatic(Path backups) throws IOException {
		return ValheimFiles.backups(backups).stream().filter(path -> path.getFileName().toString().startsWith(PREFIX + "-")).toList();
	}
}
