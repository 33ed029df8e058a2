/*
 * Opens links and folders with the desktop: java.awt.Desktop where it supports the action, else the
 * system's opener command. steam:// links go to whatever handles that scheme on the machine.
 */
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

final class SystemOpen {
	private SystemOpen() {
	}

	static void browse(URI uri) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(uri);
		else command(uri.toString());
	}

	static void folder(Path folder) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) Desktop.getDesktop().open(folder.toFile());
		else command(folder.toString());
	}

	private static void command(String target) throws IOException {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String opener = os.startsWith("windows") ? "explorer" : os.startsWith("mac") ? "open" : "xdg-open";
		new ProcessBuilder(opener, target).start();
	}
}
