/*
 * Reads, saves and applies the launcher language: "uk" for Ukrainian, "en" for English, kept in
 * the launcher's Preferences under "language".
 */
import java.util.prefs.Preferences;

final class DesktopGameLanguage {
	private DesktopGameLanguage() {
	}

	static LauncherLanguage read(Preferences settings, String fallbackCode) {
		String saved = settings.get("language", fallbackCode);
		for (LauncherLanguage language : LauncherLanguage.values()) if (code(language).equals(saved)) return language;
		return code(LauncherLanguage.ENGLISH).equals(fallbackCode) ? LauncherLanguage.ENGLISH : LauncherLanguage.UKRAINIAN;
	}

	static String text(LauncherLanguage language, String ukText, String enText) {
		return language == LauncherLanguage.UKRAINIAN ? ukText : enText;
	}

	static String code(LauncherLanguage language) {
		return language == LauncherLanguage.UKRAINIAN ? "uk" : "en";
	}

	static void save(Preferences settings, LauncherLanguage language) {
		settings.put("language", code(language));
	}
}
