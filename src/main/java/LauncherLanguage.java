/*
 * The launcher's two languages; DesktopGameLanguage gives each its code and picks its strings.
 */
enum LauncherLanguage { UKRAINIAN, ENGLISH }
