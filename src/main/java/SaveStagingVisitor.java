/*
 * A Files.walkFileTree visitor that copies Valheim save files from origin into staging, keeping
 * each file's path relative to origin. It applies the same selection as saveFiles: any .fch file,
 * and .db or .fwl files only when the matching partner exists beside them. Every other file is
 * skipped, and the walk always continues.
 */
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

class SaveStagingVisitor extends SimpleFileVisitor<Path> {
	final Path staging, origin;
	SaveStagingVisitor(Path staging, Path origin) { this.staging = staging; this.origin = origin; }
	@Override public FileVisitResult visitFile(Path input, BasicFileAttributes attributes) throws IOException {
		String name = input.getFileName().toString().toLowerCase(Locale.ROOT);
		if (!attributes.isRegularFile() || !(name.endsWith(".db") || name.endsWith(".fwl") || name.endsWith(".fch"))) return FileVisitResult.CONTINUE;
		if (name.endsWith(".db") || name.endsWith(".fwl")) {
			String display = input.getFileName().toString();
			// The partner name is built from the original-case name, so the lookup also works on
			// case-sensitive file systems.
			String counterpart = display.substring(0, display.lastIndexOf('.')) + (name.endsWith(".db") ? ".fwl" : ".db");
			if (!Files.isRegularFile(input.resolveSibling(counterpart), LinkOption.NOFOLLOW_LINKS)) return FileVisitResult.CONTINUE;
		}
		Path output = staging.resolve(origin.relativize(input));
		// Files.copy without REPLACE_EXISTING fails if the output already exists, which stops the
		// walk with an IOException.
		Files.createDirectories(output.getParent()); Files.copy(input, output, LinkOption.NOFOLLOW_LINKS); return FileVisitResult.CONTINUE;
	}
}
