/*
 * Runs a Steam game launcher window with pages for community servers, mod packages, a store, news
 * and save backups, all drawn on one custom panel laid out in a fixed 1280 by 694 design space and
 * scaled to the window size. Each state change goes through render(), which throws away every
 * button and rebuilds the set for the current page. Screen.paintComponent draws the artwork and
 * text from the same fields. Slow work such as downloads, hashing, file copies, cloud calls,
 * server queries and sign-in runs in SwingWorkers whose done() callbacks update fields on the
 * event thread and render again. Servers, selection, folders, language and backup options persist
 * in a Preferences node, and a Swing timer starts the automatic backup every 15 minutes.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * All mutable fields are read and written on the Swing event thread: button actions, timer ticks
 * and SwingWorker.done() callbacks all run there, and background methods only receive values
 * captured beforehand as locals.
 */
public final class ValheimLauncher {
    static final URI FORUM = URI.create(System.getProperty("valheim.forum", "https://fjordhall.example/"));
    /**
     * Resolved against FORUM, so changing FORUM also moves the store link; the builder and profile
     * links are resolved the same way.
     */
    private static final URI STORE = FORUM.resolve("store/");
    private static final URI NEWS = URI.create("https://www.valheimgame.com/news/");
    /**
     * Passed to SystemOpen.browse by play() and profileInfo(), so launching goes through whatever
     * handles this scheme on the machine rather than starting an executable directly.
     */
    private static final URI STEAM = URI.create("steam://run/892970");

    /**
     * A host of 1 to 253 characters that begins with a letter or digit, then a colon and 1 to 5
     * digits. The regex alone accepts "a..b:99999", so validAddress adds the dot and port-range
     * checks. Five digits at most means the port always fits in an int.
     */
    private static final Pattern ADDRESS = Pattern.compile("([a-zA-Z0-9][a-zA-Z0-9.-]{0,252}):([0-9]{1,5})");
    private static final Color CREAM = new Color(245, 223, 184);
    private static final Color GOLD = new Color(232, 179, 103);
    private static final Color MUTED = new Color(192, 181, 160);
    private static final Color DARK = new Color(16, 29, 37);
    private static final Color TRIM = new Color(106, 82, 56);

    /**
     * Outcome of the last automatic backup run, shown as the second half of autoBackupSummary().
     * WAITING is also used when no run has finished yet, when the save folder changed mid-run, or
     * when there was nothing to snapshot.
     */
    private enum AutoBackupStatus { WAITING, CHECKING, CURRENT, CLOUD_FULL, CLOUD_FAILED, LOCAL_FAILED }
    /**
     * Each constant's ordinal indexes navIcons in render() and sets the sidebar button's y
     * position, so reordering the constants moves the buttons and changes which icon each one
     * gets.
     */
    private enum Page { OVERVIEW, SERVERS, MODS, STORE, NEWS, SAVES }
    /**
     * A demo world is one of the built-in EXAMPLES. It is never written to settings, play() does
     * not copy its address, and the copy and ping buttons are hidden for it.
     */
    private record World(String name, String address, String category, int queryPort, boolean demo) {
        @Override public String toString() { return name; }
    }

    private final DesktopProject project = new DesktopProject(ValheimLauncher.class);
    /**
     * Loaded once per launcher from a classpath properties file. It is empty when reading fails,
     * which hides the install button on the mods page.
     */
    private final List<DesktopProject.Pack> starterPacks = starterPacks();
    private final Preferences settings = project.preferences(ValheimLauncher.class, "valheim");
    private final JFrame frame = new JFrame("FJORDHALL · VALHEIM");
    private final BufferedImage overview;
    private final BufferedImage servers;
    private final BufferedImage shop;
    private final BufferedImage newsArt;
    private final Screen screen = new Screen();
    /**
     * Falls back to the "uk" code when nothing is saved; t() picks the Ukrainian or English string
     * based on this value.
     */
    private LauncherLanguage language = DesktopGameLanguage.read(settings, "uk");
    /**
     * Every button bound and paint coordinate uses this 1280 by 694 space. doLayout() and
     * paintComponent() scale it to the real panel size, so the drawing and the buttons stay
     * aligned at any window size.
     */
    private static final int DESIGN_WIDTH = 1280;
    private static final int DESIGN_HEIGHT = 694;
    /**
     * 900000 ms is 15 minutes, the interval quoted in the auto-backup dialog and summary texts.
     */
    private static final int AUTO_BACKUP_INTERVAL = 900000;

    private final LauncherPromotions promotions =
        new LauncherPromotions("valheim", this::t);
    private Page page = Page.OVERVIEW;
    /**
     * Shown in place of real servers only when no server is saved and the project is unconfigured;
     * their demo flag keeps them out of settings.
     */
    private static final List<World> EXAMPLES = List.of(
        new World("FJORDHALL · Midgard Ashlands #1", "midgard.example:2456", "MODDED", 0, true),
        new World("FJORDHALL · Valhalla Vanilla+ #2", "valhalla.example:2457", "VANILLA", 0, true),
        new World("FJORDHALL · Niflheim Hardcore #3", "niflheim.example:2458", "HARDCORE", 0, true)
    );
    /**
     * Newest entries first, because addWorld inserts at index 0. addWorld also caps the list at 20
     * entries and keeps addresses unique.
     */
    private final List<World> worlds = new ArrayList<>();
    private World selected;
    private ForumIdentity identity;
    private SwingWorker<ForumIdentity, Void> signIn;
    /**
     * Index into the category code arrays of the current page (0 means all). go() and every filter
     * button reset it together with offset, because the same index means different categories on
     * different pages.
     */
    private int filter;
    /**
     * Index of the first row shown on a paged list. It moves in steps of three, matching the three
     * rows each page draws.
     */
    private int offset;
    /**
     * Set while a work() task or the cloud listing runs. Actions that start such work check it
     * first, but work() itself does not, so new callers must check it too.
     */
    private boolean busy;
    private boolean checkingServer;
    /**
     * Query results or progress text keyed by world address and appended to that world's row.
     * Entries are replaced but never removed.
     */
    private final Map<String, String> serverStatus = new HashMap<>();
    private ValheimCloudClient.Listing cloudListing;
    private String status = "";
    private AutoBackupStatus autoBackupStatus = AutoBackupStatus.WAITING;
    /**
     * Non-null exactly while an automatic backup worker runs. It stops overlapping runs and blocks
     * reconfiguration and cloud sign-out during a run.
     */
    private SwingWorker<AutoBackupStatus, Void> autoBackup;
    /**
     * Fires on the event thread, so runAutoBackup can read fields directly; the window listener
     * stops it when the frame is disposed.
     */
    private final Timer autoBackupTimer = new Timer(AUTO_BACKUP_INTERVAL, event -> runAutoBackup());
    private Path gameFolder;
    private Path saveFolder;
    /**
     * Local backup root under the user's home directory, shared by manual backups, automatic
     * snapshots, the backup list and the open-backups button.
     */
    private final Path backups = Path.of(System.getProperty("user.home"), "Fjordhall", "Valheim", "backups");

    private ValheimLauncher(BufferedImage overview, BufferedImage servers, BufferedImage shop, BufferedImage newsArt) {
        this.overview = overview;
        this.servers = servers;
        this.shop = shop;
        this.newsArt = newsArt;
        // Passes the project's servers to DesktopProject.updateServers in the same tab-separated
        // form that the loop below parses and addWorld writes: name, address, category and, only
        // when positive, the query port.
        DesktopProject.updateServers(settings, project.servers().stream()
            .map(server -> server.name() + "\t" + server.address() + "\t" + server.category()
                + (server.queryPort() > 0 ? "\t" + server.queryPort() : "")).toList(), 1);
        // Rebuilds the world list from the newline-joined "servers" setting. The -1 split limit
        // keeps trailing empty fields, so "a\tb:1\tC\t" yields four fields rather than three.
        // Lines with any other field count or an invalid address are skipped.
        for (String line : settings.get("servers", "").split("\n")) {
            String[] fields = line.split("\t", -1);
            if ((fields.length == 3 || fields.length == 4) && validAddress(fields[1])) {
                // An unparsable port gives -1 from parseQueryPort, and Math.max clamps it to 0,
                // which means no ping check for that world.
                int queryPort = fields.length == 4 ? parseQueryPort(fields[3]) : 0;
                worlds.add(new World(fields[0], fields[1], fields[2], Math.max(0, queryPort), false));
            }
        }
        // The selection is stored as an address, so if the saved address no longer matches a
        // loaded world, nothing is selected.
        selected = worlds.stream().filter(world -> world.address().equals(settings.get("selected", "")))
            .findFirst().orElse(null);
        // With nothing saved and no project configuration, the first example world is preselected
        // so the overview has something to show.
        if (selected == null && worlds.isEmpty() && !project.configured()) selected = EXAMPLES.get(0);
        gameFolder = savedPath("game-folder");
        saveFolder = savedPath("save-folder");

        // DISPOSE_ON_CLOSE is what makes windowClosed fire. The done() callbacks rely on
        // frame.isDisplayable() being false after disposal to ignore late results.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setContentPane(screen);
        frame.setMinimumSize(new Dimension(990, 582));
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent event) {
                if (signIn != null) signIn.cancel(true);
                autoBackupTimer.stop();
            }
        });
        // The first automatic backup check runs one second after start, then every 15 minutes.
        autoBackupTimer.setInitialDelay(1000);
        autoBackupTimer.start();
    }

    /**
     * All four artworks load before anything else, so a missing or unreadable image aborts startup
     * with an IOException, even in --check mode.
     */
    public static void main(String[] args) throws IOException {
        BufferedImage overviewArt = art("overview");
        BufferedImage serversArt = art("servers");
        BufferedImage storeArt = art("store");
        BufferedImage newsArt = art("news");
        // "--check" prints a one-line summary without building any Swing component. It counts the
        // project's packs when configured, otherwise the starter packs.
        if (args.length == 1 && args[0].equals("--check")) {
            DesktopProject project = new DesktopProject(ValheimLauncher.class);
            System.out.println("FJORDHALL · VALHEIM · " + STEAM + " · 6 pages · "
                + (project.configured() ? project.packs() : starterPacks()).size() + " packages");
            return;
        }
        // The launcher and its frame are created on the event thread because the constructor
        // builds Swing components and starts the timer.
        SwingUtilities.invokeLater(() -> {
            ValheimLauncher launcher = new ValheimLauncher(overviewArt, serversArt, storeArt, newsArt);
            launcher.render();
            launcher.frame.setVisible(true);
        });
    }

    /**
     * Loads "/valheim/<name>.jpg" from the classpath. It throws for a missing resource, and also
     * when ImageIO returns null because no reader understands the data.
     */
    private static BufferedImage art(String name) throws IOException {
        try (InputStream input = ValheimLauncher.class.getResourceAsStream("/valheim/" + name + ".jpg")) {
            if (input == null) throw new IOException("Missing Valheim artwork " + name);
            BufferedImage image = ImageIO.read(input);
            if (image == null) throw new IOException("Invalid Valheim artwork " + name);
            return image;
        }
    }

    /**
     * Besides the regex, rejects hosts containing ".." or ending in "." and ports outside
     * 1..65535. For example, "a.b:2456" passes, while "a.b.:2456", "a..b:2456", "a:0" and
     * "a:65536" fail. The regex allows uppercase, but addWorld lowercases before calling this.
     */
    static boolean validAddress(String address) {
        Matcher matcher = ADDRESS.matcher(address);
        return matcher.matches() && !matcher.group(1).contains("..") && !matcher.group(1).endsWith(".")
            && Integer.parseInt(matcher.group(2)) > 0 && Integer.parseInt(matcher.group(2)) <= 65535;
    }

    /**
     * Returns null for a blank setting or a string the file system cannot parse as a path. It does
     * not check existence, so callers test Files.isDirectory before use.
     */
    private Path savedPath(String key) {
        String value = settings.get(key, "");
        if (value.isBlank()) return null;
        try { return Path.of(value); }
        catch (InvalidPathException invalid) { return null; }
    }

    /**
     * Every visible string is written in both languages at the call site, so text changes after
     * changeLanguage only when the caller rebuilds or repaints.
     */
    private String t(String ukText, String enText) {
        return DesktopGameLanguage.text(language, ukText, enText);
    }

    private String pageName(Page page) {
        return switch (page) {
            case OVERVIEW -> t("Огляд", "Overview");
            case SERVERS -> t("Сервери", "Servers");
            case MODS -> t("Моди BepInEx", "BepInEx mods");
            case STORE -> t("Магазин IC5", "IC5 store");
            case NEWS -> t("Новини", "News");
            case SAVES -> t("Світи & Сейви", "Worlds & saves");
        };
    }

    /**
     * Clears filter and offset, because a category index or row offset from one page would select
     * the wrong category or rows on another.
     */
    private void go(Page page) { this.page = page; filter = 0; offset = 0; render(); }

    /**
     * Buttons are stateless snapshots: each call removes all children and recreates them from
     * page, filter, offset, selection and identity, so any change that affects a label or
     * visibility must end with render().
     */
    private void render() {
        screen.removeAll();
        int contentX = screen.contentLeft();
        // Top of the sidebar button stack, lower on pages whose header art takes more room. On
        // SERVERS the first item sits at y 231 and the sixth at 231 + 5 × 46 = 461.
        int menuGap = page == Page.SERVERS ? 231 : page == Page.NEWS ? 139 : 188;
        String[] navIcons = {"⌂ ", "▤ ", "⚒ ", "▣ ", "▧ ", "◆ "};
        // The current page's item is passed as primary with left alignment, which gives it the
        // horizontal gradient and the gold marker painted in button().
        for (Page item : Page.values()) {
            screen.button(navIcons[item.ordinal()] + pageName(item), () -> go(item),
                7, menuGap + item.ordinal() * 46, contentX - 17, 39, item == page, true);
        }
        screen.button(DesktopGameLanguage.code(language), this::changeLanguage,
            13, 600, 54, 31, false, false);
        screen.button("⚙", this::selectGameFolder, contentX - 60, 600, 35, 31, false, false);
        // The same profile() action signs in, cancels a running sign-in or opens the account menu,
        // depending on state.
        screen.button(identity == null ? t("Увійти · IC5", "Sign in · IC5") : identity.name(),
            this::profile, 12, 643, contentX - 32, 33, false, true);
        // NEWS has its own right-hand column, so the three profile buttons use different
        // coordinates there than on the other pages.
        if (page == Page.NEWS) {
            screen.button(t("Зовнішність", "Appearance"), () -> profileInfo(false), 1068, 460, 163, 31, false, false);
            screen.button(t("Інвентар", "Inventory"), () -> profileInfo(true), 1068, 502, 163, 31, false, false);
            screen.button(t("Магазин донату", "Donation store"),
                () -> open(project.store(STORE)), 1068, 546, 163, 32, false, false);
        } else {
            screen.button(t("Зовнішність", "Appearance"), () -> profileInfo(false), 1016, 514, 108, 28, false, false);
            screen.button(t("Інвентар", "Inventory"), () -> profileInfo(true), 1133, 514, 108, 28, false, false);
            screen.button(t("Магазин донату", "Donation store"),
                () -> open(project.store(STORE)), 1016, 549, 225, 30, false, false);
        }
        screen.button(t("ГРАТИ", "PLAY"), this::play, 625, 625, 226, 54, true, false);
        screen.button(t("Папка гри", "Game folder"), this::openGameFolder, 1020, 641, 101, 30, false, false);
        screen.button(t("Швидкий апдейт", "Quick update"),
            () -> open(URI.create("steam://validate/892970")), 1131, 641, 128, 30, false, false);

        switch (page) {
            case OVERVIEW -> {
                screen.button(t("Керувати світами →", "Manage worlds →"),
                    () -> go(Page.SAVES), 282, 556, 133, 29, false, false);
                screen.button(t("Налаштувати моди →", "Manage mods →"),
                    () -> go(Page.MODS), 662, 556, 140, 29, false, false);
                // With no real world selected, this button jumps to the server list; otherwise it
                // copies the selected address. The label and the action test the same condition.
                screen.button(selected == null || selected.demo()
                    ? t("Обрати сервер", "Choose server") : t("Копіювати IP", "Copy address"),
                    () -> { if (selected == null || selected.demo()) go(Page.SERVERS); else copy(selected.address()); },
                    808, 372, 126, 26, false, false);
            }
            case SERVERS -> {
                screen.button(t("＋ Додати IP", "＋ Add address"), this::addWorld, 815, 83, 120, 36, false, false);
                // The button's own action does nothing here; it is handed to promotions.attach,
                // which receives the created JButton.
                promotions.attach(screen.button(t("Реклама", "Sponsored"), () -> {}, 660, 83, 145, 36, false, false));
                // The count on "all worlds" covers every available world regardless of the active
                // filter. Label positions 1 to 3 correspond to the VANILLA, MODDED and HARDCORE
                // codes in filteredWorlds().
                String[] filters = {t("Усі світи", "All worlds") + " (" + availableWorlds().size() + ")", "Vanilla+ UA", "BepInEx Modpack", "Hardcore / Ashlands"};
                int[] xs = {294, 416, 530, 686};
                int[] widths = {112, 105, 145, 164};
                for (int i = 0; i < filters.length; i++) {
                    int value = i; screen.button(filters[i], () -> { filter = value; offset = 0; render(); },
                        xs[i], 164, widths[i], 32, filter == i, false);
                }
                List<World> visible = filteredWorlds();
                // Shows at most three rows starting at offset. A button's y is its row's y (218 +
                // i × 115, as drawn in worlds()) plus 35, so row spacing must change in both
                // places together.
                for (int i = 0; i < Math.min(3, visible.size() - offset); i++) {
                    World world = visible.get(offset + i);
                    // Demo worlds can be selected too; selectWorld just does not persist them.
                    screen.button(world.equals(selected) ? t("✓ Обрано", "✓ Selected") : t("Обрати", "Select"),
                        () -> selectWorld(world), 806, 218 + i * 115 + 35, 106, 38, world.equals(selected), false);
                }
                paginate(visible.size(), 3, 555);
                if (selected != null && !selected.demo()) {
                    screen.button(t("Копіювати IP", "Copy address"),
                        () -> copy(selected.address()), 295, 557, 125, 29, false, false);
                    // The ping button appears only when a query port was entered, since checkWorld
                    // queries that port, not the game port.
                    if (selected.queryPort() > 0) screen.button(t("Оновити пінг", "Refresh ping"),
                        this::checkWorld, 430, 557, 133, 29, false, false);
                }
            }
            case MODS -> {
                screen.button(t("Оновити все", "Update all"), this::downloadAll, 804, 52, 140, 35, false, false);
                screen.button(t("Перевірити SHA-256", "Check SHA-256"), this::checkFile, 804, 92, 140, 29, false, false);
                List<DesktopProject.Pack> packs = modsPacks();
                for (int i = 0; i < Math.min(3, packs.size() - offset); i++) {
                    DesktopProject.Pack pack = packs.get(offset + i);
                    screen.button(t("Завантажити", "Download"), () -> downloadPacks(List.of(pack)),
                        819, 254 + i * 105, 120, 34, false, false);
                }
                paginate(packs.size(), 3, 571);
                // Installing is offered only on an OS whose name starts with "Windows" and only
                // when starter packs loaded.
                if (!starterPacks.isEmpty() && System.getProperty("os.name", "").startsWith("Windows"))
                    screen.button(t("Встановити BepInEx", "Install BepInEx"), this::installStarter, 219, 571, 208, 29, true, false);
                // pluginCount() is non-negative only when gameFolder is set and holds a plugins
                // directory, so the resolve inside the action cannot hit a null folder.
                if (pluginCount() >= 0) screen.button(t("Папка плагінів", "Plugins folder"),
                    () -> openFolder(gameFolder.resolve("BepInEx/plugins")), 690, 177, 145, 27, false, false);
                // With no packages configured, a link to the builder replaces the empty list.
                if (packs.isEmpty()) screen.button(t("Джерела проєкту", "Project sources"),
                    () -> open(builder()), 787, 449, 153, 31, false, false);
            }
            case STORE -> {
                boolean products = true;
                screen.button(products ? t("Відкрити магазин", "Open store") : t("Новини Valheim", "Valheim news"),
                    () -> open(products ? project.store(STORE) : NEWS), 799, 44, 154, 36, true, false);
                storeFilters();
                List<DesktopProject.Entry> entries = filteredProducts();
                // Entries without a URL still get a painted row in entries(g) but no button.
                for (int i = 0; i < Math.min(3, entries.size() - offset); i++) {
                    DesktopProject.Entry entry = entries.get(offset + i);
                    if (entry.url() != null) screen.button(products ? t("Переглянути", "View product") : t("Читати", "Read"),
                        () -> open(entry.url()), 816, 222 + i * 116, 120, 35, true, false);
                }
                paginate(entries.size(), 3, 579);
            }
            case NEWS -> newsControls();
            case SAVES -> {
                screen.button(t("＋ Новий бекап", "＋ New backup"), this::backup, 813, 35, 140, 38, false, false);
                screen.button(t("Папка сейвів", "Saves folder"), this::selectSaveFolder, 224, 550, 137, 30, false, false);
                screen.button(t("Відкрити копії", "Open backups"), this::openBackups, 370, 550, 137, 30, false, false);
                screen.button(t("Хмара IC5", "IC5 cloud"), this::showCloud, 517, 550, 133, 30, false, false);
                screen.button(t("Автобекап", "Auto backup"), this::configureAutoBackup, 661, 550, 133, 30, false, false);
                // Read again on every render and every paint, so backups created elsewhere appear
                // after the next repaint.
                List<Path> copies = localBackups();
                for (int i = 0; i < Math.min(3, copies.size() - offset); i++) {
                    Path copy = copies.get(offset + i);
                    screen.button(t("У хмару", "Upload"), () -> uploadBackup(copy),
                        699, 204 + i * 107, 90, 36, false, false);
                    screen.button(t("Відновити копію", "Restore a copy"), () -> restoreCopy(copy),
                        797, 204 + i * 107, 140, 36, false, false);
                }
                paginate(copies.size(), 3, 578);
            }
        }
        // revalidate() leads to doLayout(), which gives the new buttons their scaled bounds;
        // without it they would stay at zero size.
        screen.revalidate();
        screen.repaint();
    }

    /**
     * Filter index 0 maps to the empty code, meaning all entries. The store reads
     * project.entries(true) and news reads project.entries(false).
     */
    private List<DesktopProject.Entry> filteredProducts() {
        String[] codes = {"", "KIT", "GEAR", "BUILDING"};
        return project.entries(true).stream().filter(entry -> codes[filter].isEmpty() || codes[filter].equals(entry.category())).toList();
    }

    private void storeFilters() {
        String[] filters = {t("Усі товари", "All items"), t("Набори вікінга", "Viking kits"),
            t("Обладунки та скіни", "Gear and skins"), t("Будівництво та декор", "Building and decor")};
        int[] xs = {221, 345, 480, 645}, widths = {115, 125, 155, 169};
        for (int i = 0; i < filters.length; i++) {
            int value = i; screen.button(filters[i], () -> { filter = value; offset = 0; render(); },
                xs[i], 119, widths[i], 31, filter == i, false);
        }
    }

    /**
     * Sample items are used only when the project returns no news and is unconfigured. They are
     * built through t() on each call, so they follow the current language.
     */
    private List<DesktopProject.Entry> filteredNews() {
        List<DesktopProject.Entry> news = project.entries(false);
        if (news.isEmpty() && !project.configured()) news = List.of(
            new DesktopProject.Entry(t("Спільний похід на Королеву та відкриття Ашлендзу",
                "Queen raid and Ashlands opening"), t("Збір кланів у головній гавані Midgard_UA.",
                "Clans gather in Midgard_UA’s main harbor."), NEWS, "RAID"),
            new DesktopProject.Entry(t("Конкурс найкращої фортеці вікінгів", "Viking fortress contest"),
                t("Покажи власну фортецю спільноті.", "Show your fortress to the community."), NEWS, "BUILDING"),
            new DesktopProject.Entry(t("BepInEx Modpack · нові руни", "BepInEx Modpack · new runes"),
                t("Оновлення збірки, перекладу й продуктивності.", "Pack, translation, and performance updates."), NEWS, "UPDATE"));
        // Order matches the newsControls labels: 1 updates, 2 raids, 3 building. The samples are
        // stored as raid, building, update, so "all" features the raid item first.
        String[] codes = {"", "UPDATE", "RAID", "BUILDING"};
        return news.stream().filter(entry -> codes[filter].isEmpty() || codes[filter].equals(entry.category())).toList();
    }

    /**
     * Buttons are positioned to match news(): the first visible entry is the large featured panel
     * with a Read button, and the next two are the lower cards at x 263 and 640, whose buttons sit
     * at 277 and 653.
     */
    private void newsControls() {
        String[] filters = {t("Усі новини", "All news"), t("Оновлення", "Updates"),
            t("Рейди на босів", "Boss raids"), t("Будівництво", "Building")};
        int[] xs = {264, 390, 520, 671}, widths = {114, 116, 139, 130};
        for (int i = 0; i < filters.length; i++) {
            int value = i; screen.button(filters[i], () -> { filter = value; offset = 0; render(); },
                xs[i], 130, widths[i], 35, filter == i, false);
        }
        screen.button(t("Форум IC5", "IC5 forum"), () -> open(project.forum(FORUM)), 883, 48, 126, 35, false, false);
        List<DesktopProject.Entry> entries = filteredNews();
        // Entries with a null URL produce no button, but news() still draws them.
        for (int i = 0; i < Math.min(3, entries.size() - offset); i++) {
            DesktopProject.Entry entry = entries.get(offset + i);
            if (entry.url() != null) {
                if (i == 0) screen.button(t("Читати", "Read"), () -> open(entry.url()), 878, 350, 106, 40, true, false);
                else screen.button(t("Детальніше →", "Read more →"), () -> open(entry.url()),
                    i == 1 ? 277 : 653, 555, 338, 30, false, false);
            }
        }
        paginate(entries.size(), 3, 589);
    }

    /**
     * Adds nothing when everything fits. Otherwise offset moves a whole page at a time. With 7
     * items and 3 per page the offsets are 0, 3 and 6, and at 6 no next button appears because 6 +
     * 3 < 7 is false.
     */
    private void paginate(int total, int visible, int y) {
        if (total <= visible) return;
        if (offset > 0) screen.button("‹", () -> { offset -= visible; render(); }, 855, y, 36, 28, false, false);
        if (offset + visible < total) screen.button("›", () -> { offset += visible; render(); }, 897, y, 36, 28, false, false);
    }

    /**
     * Examples stand in only while the list is empty and the project unconfigured; once a server
     * is added, the real list is used even on later runs.
     */
    private List<World> availableWorlds() { return worlds.isEmpty() && !project.configured() ? EXAMPLES : worlds; }
    private List<World> filteredWorlds() {
        String[] codes = {"", "VANILLA", "MODDED", "HARDCORE"};
        return availableWorlds().stream().filter(world -> codes[filter].isEmpty() || codes[filter].equals(world.category())).toList();
    }
    /**
     * Persisting only real worlds means a selected example reverts to the startup default on the
     * next launch.
     */
    private void selectWorld(World world) { selected = world; if (!world.demo()) settings.put("selected", world.address()); render(); }

    /**
     * Builds a dialog from labels and fields. The address field starts as ":" as a hint for
     * host:port format. Cancelling or closing the dialog returns without changes.
     */
    private void addWorld() {
        JTextField name = new JTextField(24), address = new JTextField(":", 24), queryPort = new JTextField(5);
        JComboBox<String> category = new JComboBox<>(new String[] {"Vanilla+ UA", "BepInEx", "Hardcore / Ashlands"});
        if (JOptionPane.showConfirmDialog(frame, new Object[] {t("Назва світу", "World name"), name, "host:port", address,
            t("Steam Query порт (необов’язково)", "Steam query port (optional)"), queryPort,
            category}, t("Додати сервер", "Add server"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        // The address is trimmed and lowercased before validation, so the duplicate check below
        // treats "Host:1" and "host:1" as the same server.
        String ip = address.getText().strip().toLowerCase(Locale.ROOT), title = name.getText().strip();
        int query = parseQueryPort(queryPort.getText().strip());
        if (query < 0) { notice(t("Steam Query порт має бути числом від 1 до 65535.",
            "The Steam query port must be between 1 and 65535.")); return; }
        // Control characters in the name are rejected, which also rules out tabs and newlines that
        // would corrupt the tab- and newline-separated "servers" setting. The 20-server cap and
        // the address uniqueness check both run against the in-memory list.
        if (!validAddress(ip) || title.isBlank() || title.length() > 60 || title.chars().anyMatch(Character::isISOControl)
            || worlds.size() >= 20 || worlds.stream().anyMatch(entry -> entry.address().equals(ip))) {
            notice(t("Вкажи унікальну адресу host:port і назву до 60 символів. Максимум 20 серверів.",
                "Use a unique host:port and a name of up to 60 characters. Maximum 20 servers.")); return;
        }
        // Combo box positions 0 to 2 map to VANILLA, MODDED and HARDCORE, the codes used by the
        // server filters.
        World world = new World(title, ip, new String[] {"VANILLA", "MODDED", "HARDCORE"}[category.getSelectedIndex()], query, false);
        // Inserted at the front, so the newest server appears first both on screen and in the
        // stored order.
        worlds.add(0, world);
        // Rewrites the whole list in the format the constructor parses. A query port of 0 writes
        // only three fields.
        settings.put("servers", String.join("\n", worlds.stream().map(entry -> entry.name() + "\t" + entry.address() + "\t" + entry.category()
            + (entry.queryPort() > 0 ? "\t" + entry.queryPort() : "")).toList()));
        // Resetting offset and filter guarantees the new entry is on the first visible page;
        // selectWorld then stores the selection and renders.
        offset = 0; filter = 0; selectWorld(world);
    }

    /**
     * Three results: 0 for an empty field (no query), -1 for anything that is not 1 to 5 digits or
     * falls outside 1..65535, otherwise the port. For example, "" gives 0, "2457" gives 2457,
     * "70000" gives -1, and "24a" gives -1.
     */
    static int parseQueryPort(String text) {
        if (text.isEmpty()) return 0;
        if (!text.matches("[0-9]{1,5}")) return -1;
        int value = Integer.parseInt(text);
        return value >= 1 && value <= 65535 ? value : -1;
    }

    /**
     * Captures the selection in a local so a later selection change cannot redirect where the
     * result is stored; the result is always keyed by the address that was queried.
     */
    private void checkWorld() {
        World world = selected;
        // checkingServer prevents overlapping queries. Demo worlds and worlds without a query port
        // have nothing to ask.
        if (checkingServer || world == null || world.demo() || world.queryPort() == 0) return;
        checkingServer = true;
        serverStatus.put(world.address(), t("Перевіряємо…", "Checking…"));
        render();
        new SwingWorker<RustQuery.Status, Void>() {
            @Override protected RustQuery.Status doInBackground() throws Exception {
                // The host is everything before the last colon; the game port in the address is
                // ignored in favour of the separate query port.
                String host = world.address().substring(0, world.address().lastIndexOf(':'));
                return RustQuery.read(host, world.queryPort());
            }
            @Override protected void done() {
                checkingServer = false;
                // checkingServer is reset before the displayability check so the flag cannot stay
                // stuck; after the window closes, the result is dropped.
                if (!frame.isDisplayable()) return;
                try {
                    RustQuery.Status value = get();
                    serverStatus.put(world.address(), value.players() + " / " + value.capacity()
                        + " · " + value.ping() + " ms");
                } catch (Exception failed) {
                    serverStatus.put(world.address(), t("Steam Query не відповів", "Steam query did not respond"));
                }
                render();
            }
        }.execute();
    }

    /**
     * Returns -1 for "unknown": no game folder, no plugins directory, or an error while walking.
     * Otherwise it counts regular files ending in ".dll" in any letter case, at most four levels
     * deep, without following symbolic links.
     */
    private long pluginCount() {
        if (gameFolder == null) return -1;
        Path plugins = gameFolder.resolve("BepInEx/plugins");
        if (!Files.isDirectory(plugins, LinkOption.NOFOLLOW_LINKS)) return -1;
        // The stream is closed by try-with-resources, which releases the directory handles the
        // walk holds open.
        try (var files = Files.walk(plugins, 4)) {
            return files.filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                .filter(file -> file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".dll")).count();
        } catch (IOException failed) { return -1; }
    }

    /**
     * For a real selected server, the address is copied and shown first, and cancelling that
     * dialog also cancels the launch. With no selection or a demo world, Steam is opened directly.
     */
    private void play() {
        if (selected != null && !selected.demo()) {
            copy(selected.address());
            String text = t("Адреса сервера скопійована. У Valheim відкрий «Приєднатися за IP» і встав адресу.",
                "The server address was copied. In Valheim, choose Join IP and paste it.");
            if (JOptionPane.showConfirmDialog(frame, text + "\n" + selected.address(),
                "Valheim", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        }
        open(STEAM);
    }

    /**
     * If the system clipboard throws IllegalStateException, the value is shown in a dialog so it
     * can be copied by hand. On success the footer shows a confirmation until status changes.
     */
    private void copy(String value) {
        try { Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(value), null);
            status = t("Адресу скопійовано", "Address copied"); screen.repaint(); }
        catch (IllegalStateException failed) { notice(value); }
    }

    /**
     * Returns an absolute, normalized path only if it names an existing directory. Cancelling
     * returns null silently, while picking something that is not a directory returns null after a
     * notice.
     */
    private Path directory(String title, Path current) {
        JFileChooser chooser = new JFileChooser(current == null ? null : current.toFile());
        chooser.setDialogTitle(title); chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return null;
        // Normalizing makes the equality test in selectSaveFolder compare paths consistently.
        Path result = chooser.getSelectedFile().toPath().toAbsolutePath().normalize();
        if (Files.isDirectory(result)) return result;
        notice(t("Вибери наявну папку.", "Choose an existing folder.")); return null;
    }

    private void selectGameFolder() {
        Path result = directory(t("Папка Valheim", "Valheim folder"), gameFolder);
        if (result != null) { gameFolder = result; settings.put("game-folder", result.toString()); render(); }
    }

    private void openGameFolder() {
        // When no usable folder is stored, the chooser opens first; if that leaves gameFolder
        // null, nothing is opened.
        if (gameFolder == null || !Files.isDirectory(gameFolder)) { selectGameFolder(); if (gameFolder == null) return; }
        openFolder(gameFolder);
    }

    /**
     * A missing resource leaves the properties empty before they are passed to
     * DesktopProject.packs, while a read error returns an empty list directly.
     */
    private static List<DesktopProject.Pack> starterPacks() {
        Properties properties = new Properties();
        try (InputStream input = ValheimLauncher.class.getResourceAsStream("/valheim-base.properties")) {
            if (input != null) properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return List.of();
        }
        return DesktopProject.packs(properties);
    }

    /**
     * Packages configured in the project replace the starter packs entirely, both on the mods page
     * and in the checksum comparison.
     */
    private List<DesktopProject.Pack> modsPacks() {
        return project.configured() ? project.packs() : starterPacks;
    }

    /**
     * With nothing to download, the button opens the builder page instead.
     */
    private void downloadAll() {
        List<DesktopProject.Pack> packs = modsPacks();
        if (packs.isEmpty()) { open(builder()); return; }
        downloadPacks(packs);
    }

    /**
     * Steps in order: a valid game directory (asking once if needed), refusal when a loader is
     * already present, confirmation, then installation in the background. Dismissing the folder
     * chooser without any folder chosen returns without a message.
     */
    private void installStarter() {
        if (busy || starterPacks.isEmpty()) return;
        if (!ValheimBepInEx.gameDirectory(gameFolder)) selectGameFolder();
        if (!ValheimBepInEx.gameDirectory(gameFolder)) {
            if (gameFolder != null) notice(t("Вибери папку з valheim.exe та valheim_Data.",
                "Choose the folder containing valheim.exe and valheim_Data."));
            return;
        }
        if (ValheimBepInEx.hasExistingLoader(gameFolder)) {
            notice(t("У цій папці вже є файли BepInEx або Doorstop. Вибери чисту папку Valheim.",
                "This directory already contains BepInEx or Doorstop files. Select a clean Valheim installation."));
            return;
        }
        // Only the first starter pack is installed.
        DesktopProject.Pack pack = starterPacks.get(0);
        // Captured as a local so a folder change while the install runs cannot change its target.
        Path target = gameFolder;
        if (JOptionPane.showConfirmDialog(frame, t("Закрий Valheim перед встановленням. Лаунчер завантажить і перевірить ",
            "Close Valheim before installing. The launcher will download and verify ") + pack.name() + "\n" + target,
            t("Встановити BepInEx", "Install BepInEx"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        work(t("Встановлюємо BepInEx…", "Installing BepInEx…"), () -> ValheimBepInEx.install(pack, target),
            t("Файли BepInEx встановлено. Запусти Valheim через Steam.",
                "BepInEx files installed. Start Valheim through Steam."));
    }

    /**
     * A destination is asked for on every call. Packs download one after another in the worker,
     * and the first exception stops the rest and reaches cloudError through work().
     */
    private void downloadPacks(List<DesktopProject.Pack> packs) {
        if (busy) return;
        Path destination = directory(t("Папка для перевірених ZIP", "Folder for verified ZIP files"), null);
        if (destination == null) return;
        work(t("Завантажуємо й перевіряємо ZIP…", "Downloading and verifying ZIP files…"), () -> {
            // The progress callback is an empty lambda, so progress is not shown; only the status
            // text set by work() appears.
            for (DesktopProject.Pack pack : packs) ValheimFiles.download(pack, destination, value -> {});
            return destination;
        }, t("ZIP перевірено. Встанови пакети за інструкцією їхнього автора.",
                "ZIP files verified. Follow the author’s instructions to install them."));
    }

    /**
     * The local variable named selected hides the selected-world field inside this method.
     * Symbolic links and non-regular files are silently ignored.
     */
    private void checkFile() {
        if (busy) return;
        JFileChooser chooser = new JFileChooser(); if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
        // The success dialog shows "Checksum" followed by the hex digest and, when it equals any
        // configured pack's sha256, a match line.
        Path selected = chooser.getSelectedFile().toPath();
        if (!Files.isRegularFile(selected, LinkOption.NOFOLLOW_LINKS)) return;
        work(t("Обчислюємо SHA-256…", "Calculating SHA-256…"), () -> {
            String digest = ValheimFiles.sha256(selected);
            return digest + "\n" + (modsPacks().stream().anyMatch(pack -> digest.equals(pack.sha256()))
                ? t("Збігається з пакетом проєкту.", "Matches a project package.") : "");
        }, t("Контрольна сума", "Checksum"));
    }

    /**
     * Picking the same folder again changes nothing. A new folder clears the stored cloud member,
     * so cloud uploads must be re-enabled for it, and resets the status to WAITING.
     */
    private void selectSaveFolder() {
        Path result = directory(t("Папка світів і персонажів Valheim", "Valheim worlds and characters folder"), saveFolder);
        if (result != null && !result.equals(saveFolder)) {
            saveFolder = result; settings.put("save-folder", result.toString());
            settings.remove("auto-cloud-member");
            autoBackupStatus = AutoBackupStatus.WAITING;
            render();
        }
    }

    /**
     * Refused while a run is in progress, because the settings read by the worker would change
     * underneath it.
     */
    private void configureAutoBackup() {
        if (autoBackup != null) {
            notice(t("Зачекай, поки завершиться поточна перевірка сейвів.", "Wait for the current save check to finish."));
            return;
        }
        String[] modes = {t("Локально", "Local"), t("Локально та в IC5", "Local and IC5"), t("Вимкнути", "Turn off"),
            t("Скасувати", "Cancel")};
        int choice = JOptionPane.showOptionDialog(frame,
            t("Лаунчер перевіряє сейви кожні 15 хвилин, поки відкритий. На ПК зберігаються 10 останніх автокопій. Хмарні копії можна видаляти вручну.",
                "The launcher checks saves every 15 minutes while it is open. It keeps the 10 latest automatic copies on this PC. Cloud copies can be deleted manually."),
            t("Автобекап Valheim", "Valheim auto backup"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
            null, modes, modes[3]);
        // showOptionDialog returns -1 when closed, and 3 is the Cancel option; neither changes
        // settings. Choices 0, 1 and 2 are local, local plus cloud, and off.
        if (choice < 0 || choice == 3) return;
        // Cloud mode needs a signed-in member.
        if (choice == 1 && identity == null) { profile(); return; }
        // Both enabled modes need an existing save folder. If the chooser is dismissed, the choice
        // is abandoned and the earlier setting remains.
        if (choice < 2 && (saveFolder == null || !Files.isDirectory(saveFolder))) {
            selectSaveFolder();
            if (saveFolder == null || !Files.isDirectory(saveFolder)) return;
        }
        // "auto-cloud-member" holds the id of the account allowed to upload, with 0 meaning local
        // only; identity is non-null here whenever choice is 1 because of the earlier return.
        settings.putBoolean("auto-backup", choice < 2);
        settings.putLong("auto-cloud-member", choice == 1 ? identity.id() : 0L);
        autoBackupStatus = AutoBackupStatus.WAITING;
        render();
        runAutoBackup();
    }

    // Takes a local snapshot of the save folder and uploads changed snapshots for the opted-in member.
    private void runAutoBackup() {
        // Returns without doing anything when backups are disabled, no save folder is set, or a
        // run is already active, so timer ticks during a long run are skipped rather than queued.
        if (!settings.getBoolean("auto-backup", false) || saveFolder == null || autoBackup != null) return;
        Path source = saveFolder;
        // Cloud upload happens only when the signed-in account is the one that opted in. Another
        // account, or none, gets a local-only run.
        ForumIdentity cloudIdentity = identity != null && identity.id() == settings.getLong("auto-cloud-member", 0L)
            ? identity : null;
        autoBackupStatus = AutoBackupStatus.CHECKING;
        if (page == Page.SAVES) screen.repaint();
        autoBackup = new SwingWorker<AutoBackupStatus, Void>() {
            @Override protected AutoBackupStatus doInBackground() throws Exception {
                // Returning null from the snapshot call ends the run as WAITING, with no upload
                // attempted.
                ValheimAutoBackup.Snapshot snapshot = ValheimAutoBackup.snapshot(source, backups);
                if (snapshot == null) return AutoBackupStatus.WAITING;
                if (cloudIdentity != null) {
                    // The last uploaded fingerprint is stored per account, so an unchanged
                    // snapshot is not uploaded again, and switching accounts does not reuse
                    // another account's record.
                    String key = "auto-cloud-fingerprint-" + cloudIdentity.id();
                    if (!snapshot.fingerprint().equals(settings.get(key, ""))) {
                        try {
                            new ValheimCloudClient(cloudIdentity).upload(snapshot.directory(), true);
                            // The fingerprint is saved only after a successful upload, so a failed
                            // upload is retried with the next snapshot.
                            settings.put(key, snapshot.fingerprint());
                        } catch (IOException failed) {
                            // An expired session is rethrown so done() can clear the identity;
                            // quota and other upload errors become statuses, because the local
                            // copy already succeeded.
                            if ("session_required".equals(failed.getMessage())) throw failed;
                            return "quota_exceeded".equals(failed.getMessage())
                                ? AutoBackupStatus.CLOUD_FULL : AutoBackupStatus.CLOUD_FAILED;
                        }
                    }
                }
                return AutoBackupStatus.CURRENT;
            }
            @Override protected void done() {
                autoBackup = null;
                if (!frame.isDisplayable()) return;
                // If the save folder changed while this run was working, its result no longer
                // describes the current folder and is shown as WAITING instead.
                try { autoBackupStatus = source.equals(saveFolder) ? get() : AutoBackupStatus.WAITING; }
                catch (Exception failed) {
                    Throwable cause = failed.getCause();
                    // The reference comparison makes sure a sign-in completed during the run is
                    // not cleared by the old session's failure. Any other exception, including a
                    // failed local snapshot, shows as LOCAL_FAILED.
                    if (cause != null && "session_required".equals(cause.getMessage()) && identity == cloudIdentity) {
                        identity = null; cloudListing = null; autoBackupStatus = AutoBackupStatus.CURRENT;
                    } else autoBackupStatus = AutoBackupStatus.LOCAL_FAILED;
                }
                render();
            }
        };
        autoBackup.execute();
    }

    /**
     * The mode text comes from the stored member id. With 0 it reads local; with an id equal to
     * the signed-in account it reads PC and cloud; with any other id it reads local plus a prompt
     * to sign into that account.
     */
    private String autoBackupSummary() {
        if (!settings.getBoolean("auto-backup", false)) return t("Автобекап вимкнено", "Auto backup off");
        long member = settings.getLong("auto-cloud-member", 0L);
        String mode = member == 0L ? t("Локально · кожні 15 хв", "Local · every 15 min")
            : identity != null && identity.id() == member ? t("ПК та IC5 · кожні 15 хв", "PC and IC5 · every 15 min")
            : t("Локально · увійди у свій IC5", "Local · sign into your IC5");
        String state = switch (autoBackupStatus) {
            case WAITING -> t("очікування", "waiting");
            case CHECKING -> t("перевіряємо", "checking");
            case CURRENT -> t("сейви актуальні", "saves up to date");
            case CLOUD_FULL -> t("копія на ПК, хмара заповнена", "saved on PC, cloud is full");
            case CLOUD_FAILED -> t("копія на ПК, помилка IC5", "saved on PC, IC5 upload failed");
            case LOCAL_FAILED -> t("перевір папку сейвів", "check the saves folder");
        };
        return mode + " · " + state;
    }

    /**
     * Offers the folder chooser only when no valid save folder exists, and stops if there still is
     * none afterwards.
     */
    private void backup() {
        if (busy) return;
        if (saveFolder == null || !Files.isDirectory(saveFolder)) { selectSaveFolder(); }
        if (saveFolder == null || !Files.isDirectory(saveFolder)) return;
        Path source = saveFolder;
        work(t("Зберігаємо локальну копію…", "Saving a local backup…"),
            () -> ValheimFiles.copySaves(source, backups, "Valheim"),
            t("Резервну копію створено", "Backup created"));
    }

    /**
     * Starts sign-in when signed out and returns null, so callers stop; the user repeats the
     * action after signing in.
     */
    private ValheimCloudClient signedInCloud() {
        if (identity == null) { profile(); return null; }
        return new ValheimCloudClient(identity);
    }

    private void uploadBackup(Path copy) {
        if (busy) return;
        ValheimCloudClient cloud = signedInCloud(); if (cloud == null) return;
        work(t("Завантажуємо копію в IC5…", "Uploading backup to IC5…"), () -> { cloud.upload(copy); return copy.getFileName(); },
            t("Копія збережена в IC5", "Backup saved to IC5"));
    }

    /**
     * Uses its own worker rather than work(), because success must open the archive chooser
     * instead of a notice. It still sets and clears busy so other actions wait.
     */
    private void showCloud() {
        if (busy) return; ValheimCloudClient cloud = signedInCloud(); if (cloud == null) return;
        busy = true; status = t("Завантажуємо список копій IC5…", "Loading IC5 backup list…"); screen.repaint();
        new SwingWorker<ValheimCloudClient.Listing, Void>() {
            @Override protected ValheimCloudClient.Listing doInBackground() throws Exception { return cloud.list(); }
            @Override protected void done() {
                busy = false; if (!frame.isDisplayable()) return;
                // On failure, status is cleared and the page re-rendered before cloudError, which
                // may clear the identity and show a dialog.
                try { cloudListing = get(); status = ""; } catch (Exception failed) { status = ""; render();
                    cloudError(failed); return; }
                render(); chooseCloudBackup(cloud, cloudListing); }
        }.execute();
    }

    /**
     * An empty listing only shows a hint. Otherwise one dialog holds the usage text, an archive
     * combo box and three actions.
     */
    private void chooseCloudBackup(ValheimCloudClient cloud, ValheimCloudClient.Listing listing) {
        if (listing.archives().isEmpty()) {
            notice(t("У хмарі ще немає копій. Створи локальну копію й натисни «У хмару».",
                "No cloud backups yet. Create a local backup and select Upload.")); return;
        }
        JComboBox<ValheimCloudClient.Archive> archive = new JComboBox<>(
            listing.archives().toArray(ValheimCloudClient.Archive[]::new));
        // Bytes converted to MiB: 5242880 used of 104857600 shows "5.0 / 100 MiB".
        String quota = String.format(Locale.ROOT, "%.1f / %.0f MiB", listing.used() / 1048576.0,
            listing.quota() / 1048576.0);
        String[] actions = {t("Відновити копію", "Restore a copy"), t("Видалити з хмари", "Delete from cloud"),
            t("Закрити", "Close")};
        int result = JOptionPane.showOptionDialog(frame, new Object[] {quota, archive}, "IC5", JOptionPane.DEFAULT_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, actions, actions[0]);
        // The combo box always has an item here, because the listing was checked for emptiness
        // first. Close and dismissing the dialog (-1) fall through both branches and do nothing.
        ValheimCloudClient.Archive selected = (ValheimCloudClient.Archive) archive.getSelectedItem();
        if (selected == null) return;
        if (result == 0) {
            Path destination = directory(t("Куди відновити хмарну копію", "Destination for the cloud backup"), null);
            if (destination != null) work(t("Завантажуємо хмарну копію…", "Downloading cloud backup…"),
                () -> cloud.restore(selected, destination),
                t("Копію відновлено в окрему папку", "Backup restored to a separate folder"));
        }
        if (result == 1 && JOptionPane.showConfirmDialog(frame, t("Видалити саме цю копію з IC5?",
            "Delete this backup from IC5?"), "IC5", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            work(t("Видаляємо хмарну копію…", "Deleting cloud backup…"), () -> { cloud.delete(selected); return ""; },
                t("Хмарну копію видалено", "Cloud backup deleted"));
    }

    /**
     * work() and showCloud pass the ExecutionException from get(), so the message is read from its
     * cause when present. Messages other than the two known codes, including local file errors,
     * get the generic text.
     */
    private void cloudError(Exception failure) {
        String code = (failure.getCause() == null ? failure : failure.getCause()).getMessage();
        if ("session_required".equals(code)) {
            identity = null; cloudListing = null; render();
            notice(t("Сесія IC5 завершилася. Увійди знову.", "The IC5 session expired. Sign in again.")); return;
        }
        if ("quota_exceeded".equals(code)) {
            notice(t("Ліміт хмарних копій вичерпано. Можна видалити попередню копію в «Хмара IC5».",
                "The cloud backup limit has been reached. You can delete an older copy from IC5 cloud.")); return;
        }
        notice(t("Не вдалося завершити операцію. Перевір файл, з’єднання та доступ до папки.",
            "Could not finish the operation. Check the file, connection, and directory access."));
    }

    /**
     * Uses the same copy routine as manual backups, with the backup as source, the chosen folder
     * as target and "Restored-Valheim" in place of "Valheim".
     */
    private void restoreCopy(Path copy) {
        if (busy) return;
        Path destination = directory(t("Куди відновити копію", "Destination for the restored copy"), null);
        if (destination == null) return;
        work(t("Відновлюємо копію…", "Restoring the copy…"),
            () -> ValheimFiles.copySaves(copy, destination, "Restored-Valheim"),
            t("Копія відновлена в окрему папку", "Backup restored to a separate folder"));
    }

    /**
     * An unreadable backup folder shows as an empty list instead of failing the render or paint.
     */
    private List<Path> localBackups() {
        try { return ValheimFiles.backups(backups); } catch (IOException failed) { return List.of(); }
    }

    /**
     * Shows the backup's last-modified time, not a creation time, formatted with the language code
     * as locale and the system time zone.
     */
    private String backupDate(Path copy) {
        try {
            Locale locale = Locale.forLanguageTag(DesktopGameLanguage.code(language));
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale).withZone(ZoneId.systemDefault())
                .format(Files.getLastModifiedTime(copy).toInstant());
        } catch (IOException failed) { return t("Дата недоступна", "Date unavailable"); }
    }

    /**
     * Creating the folder first lets the button work before any backup exists.
     */
    private void openBackups() { try { openFolder(Files.createDirectories(backups)); } catch (IOException failed) {
        notice(t("Папка недоступна.", "The folder is unavailable.")); } }

    /**
     * Both actions require sign-in first. Inventory moves to the saves page, and appearance
     * launches the game through Steam after confirmation.
     */
    private void profileInfo(boolean inventory) {
        if (identity == null) { profile(); return; }
        String message = inventory
            ? t("Інвентар гри зберігається у файлі персонажа. Відкрити світи й сейви?",
                "Game inventory is stored in the character file. Open worlds and saves?")
            : t("Зовнішність персонажа змінюється в самій грі. Запустити Valheim?",
                "Character appearance is managed in the game. Launch Valheim?");
        if (JOptionPane.showConfirmDialog(frame, message, identity.name(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
        if (inventory) go(Page.SAVES); else open(STEAM);
    }

    /**
     * Handles three states: a running sign-in can be cancelled, a signed-in account can open its
     * profile or sign out, and otherwise a new sign-in starts.
     */
    private void profile() {
        if (signIn != null) {
            if (JOptionPane.showConfirmDialog(frame, t("Скасувати вхід через форум?",
                "Cancel forum sign-in?"), "IC5", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) signIn.cancel(true);
            return;
        }
        if (identity != null) {
            String[] actions = {t("Профіль IC5", "IC5 profile"), t("Вийти", "Sign out"), t("Закрити", "Close")};
            int choice = JOptionPane.showOptionDialog(frame, identity.name(), "IC5", JOptionPane.DEFAULT_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, actions, actions[0]);
            if (choice == 0) open(FORUM.resolve("index.php?/profile/" + identity.id() + "-member/"));
            if (choice == 1) {
                // Signing out mid-upload would break the running cloud backup.
                if (autoBackup != null && identity.id() == settings.getLong("auto-cloud-member", 0L)) {
                    notice(t("Зачекай, поки завершиться автобекап.", "Wait for the automatic backup to finish."));
                    return;
                }
                identity.signOut();
                identity = null;
                cloudListing = null;
                render();
            }
            return;
        }
        // Shows the request's code, then opens the browser and waits for confirmation in the
        // worker; cancelling the code dialog abandons the request before any browser is opened.
        try {
            ForumIdentity.Request request = ForumIdentity.request();
            if (JOptionPane.showConfirmDialog(frame, t("Підтвердь вхід у браузері. Код ", "Confirm sign-in in your browser. Code ")
                + request.displayCode(), "IC5", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
            signIn = new SwingWorker<>() {
                @Override protected ForumIdentity doInBackground() throws Exception {
                    SystemOpen.browse(request.browserUrl()); return request.await();
                }
                @Override protected void done() {
                    signIn = null;
                    if (!frame.isDisplayable()) return;
                    // A cancelled sign-in leaves identity unchanged; a failed one shows a notice.
                    if (!isCancelled()) {
                        try { identity = get(); }
                        catch (Exception failed) { notice(t("Не вдалося підтвердити вхід IC5.",
                            "IC5 sign-in could not be confirmed.")); }
                    }
                    render();
                    // Runs an auto-backup check right away, so a member who opted into cloud
                    // uploads gets them as soon as the matching account is back.
                    runAutoBackup();
                }
            };
            signIn.execute();
        } catch (Exception failed) { notice(t("Вхід IC5 недоступний.", "IC5 sign-in is unavailable.")); }
    }

    /**
     * Cancelling returns null, which matches no code, so the language stays as it is.
     */
    private void changeLanguage() {
        LauncherLanguage[] values = LauncherLanguage.values();
        String[] ids = Arrays.stream(values).map(DesktopGameLanguage::code).toArray(String[]::new);
        Object selected = JOptionPane.showInputDialog(frame, "Language / Мова", "Valheim",
            JOptionPane.PLAIN_MESSAGE, null, ids, DesktopGameLanguage.code(language));
        for (int index = 0; index < ids.length; index++) {
            if (ids[index].equals(selected)) {
                language = values[index];
                DesktopGameLanguage.save(settings, language);
                render();
                return;
            }
        }
    }

    private URI builder() { return FORUM.resolve("launcher-builder/?game=valheim&studio=1"); }
    /**
     * Opening a browser or folder may block, so it runs in a worker; failures show a notice only
     * while the window is still showing.
     */
    private void open(URI uri) { workerOpen(() -> { SystemOpen.browse(uri); return null; }); }
    private void openFolder(Path folder) { workerOpen(() -> { SystemOpen.folder(folder); return null; }); }
    private void workerOpen(Callable<Void> action) {
        new SwingWorker<Void, Void>() { @Override protected Void doInBackground() throws Exception { return action.call(); }
            @Override protected void done() { try { get(); } catch (Exception e) { if (frame.isShowing()) notice(t("Не вдалося відкрити.", "Could not open.")); } } }.execute();
    }

    /**
     * Shared runner for background tasks. It sets busy and the status line, runs the task off the
     * event thread, and on success shows the success text plus the task result's string form.
     * Failures set a failure status and go through cloudError.
     */
    private void work(String message, Callable<?> task, String success) {
        busy = true; status = message; screen.repaint();
        new SwingWorker<Object, Void>() {
            @Override protected Object doInBackground() throws Exception { return task.call(); }
            @Override protected void done() {
                busy = false; if (!frame.isDisplayable()) return;
                Object result;
                try { result = get(); }
                catch (Exception failed) { status = t("Операцію не завершено", "The operation failed");
                    render(); cloudError(failed); return; }
                status = success;
                render();
                notice(success + "\n" + result);
            }
        }.execute();
    }

    /**
     * A non-editable, transparent, word-wrapped 40-column text area keeps long paths and messages
     * from stretching the dialog.
     */
    private void notice(String value) {
        JTextArea area = new JTextArea(value); area.setEditable(false); area.setOpaque(false); area.setLineWrap(true); area.setWrapStyleWord(true); area.setColumns(40);
        JOptionPane.showMessageDialog(frame, area, "Valheim", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Uses no layout manager: each child carries its design bounds, and doLayout() scales them.
     */
    private final class Screen extends JPanel {
        Screen() {
            setLayout(null);
            setPreferredSize(new Dimension(DESIGN_WIDTH, DESIGN_HEIGHT));
            setBackground(DARK);
        }

        /**
         * X where the page content starts. The sidebar wood, divider, nav button width and footer
         * all derive from it.
         */
        int contentLeft() {
            return switch (page) { case SERVERS -> 268; case NEWS -> 238; default -> 199; };
        }

        /**
         * Bounds go into a client property instead of setBounds, so doLayout() can rescale them on
         * every resize. The button is returned so callers can hand it on, as the sponsored button
         * does.
         */
        JButton button(String text, Runnable action, int x, int y, int w, int h,
                       boolean primary, boolean left) {
            JButton button = new JButton(text) {
                @Override protected void paintComponent(Graphics raw) {
                    Graphics2D g = prepare(raw); int w = getWidth() - 1, h = getHeight() - 1;
                    // The play button is recognised by comparing its text with the current
                    // translation, so a button whose label matches it gets the hexagon style.
                    boolean play = text.equals(t("ГРАТИ", "PLAY"));
                    Color top = primary ? new Color(179, 112, 52) : new Color(97, 72, 49);
                    Color bottom = primary ? new Color(242, 174, 81) : new Color(50, 34, 26);
                    if (primary && left) bottom = new Color(79, 48, 28);
                    if (getModel().isRollover()) top = top.brighter(); if (getModel().isPressed()) bottom = bottom.darker();
                    if (play) {
                        // Bevel depth of the hexagon: at least 9 pixels, otherwise a quarter of
                        // the height. A 53-pixel button gets max(9, 13) = 13.
                        int bevel = Math.max(9, h / 4);
                        Polygon hex = new Polygon(new int[]{0, bevel, w - bevel, w, w - bevel, bevel},
                            new int[]{h / 2, 0, 0, h / 2, h, h}, 6);
                        g.setPaint(new GradientPaint(0, 0, new Color(133, 125, 110), 0, h, new Color(53, 49, 44)));
                        g.fill(hex); g.setColor(TRIM); g.draw(hex);
                        g.setPaint(new GradientPaint(0, 6, new Color(173, 99, 40), 0, h - 6, GOLD));
                        g.fillRoundRect(bevel + 4, 5, w - 2 * bevel - 8, h - 10, 8, 8);
                        g.setColor(CREAM); g.drawRoundRect(bevel + 5, 6, w - 2 * bevel - 10, h - 12, 7, 7);
                    } else {
                        g.setPaint(primary && left ? new GradientPaint(0, 0, top, w, 0, bottom)
                            : new GradientPaint(0, 0, top, 0, h, bottom));
                        g.fillRoundRect(0, 0, w, h, 7, 7); g.setColor(primary ? new Color(255, 214, 147) : new Color(139, 111, 77));
                        g.drawRoundRect(0, 0, w, h, 7, 7); g.drawRoundRect(3, 3, w - 6, h - 6, 5, 5);
                    }
                    if (hasFocus()) { g.setColor(Color.WHITE); g.drawRoundRect(2, 2, w - 4, h - 4, 7, 7); }
                    // Starting size is half the height, kept between 11 and 16 (24 for play). A
                    // 38-pixel button starts at min(16, 19) = 16, then shrinks a point at a time
                    // down to 10 until the text fits.
                    int pt = Math.max(11, Math.min(play ? 24 : 16, h / 2));
                    // Primary left-aligned buttons reserve extra right space for the gold marker
                    // drawn below.
                    int available = Math.max(0, w - (left && primary ? 38 : 16));
                    String value = getText(); g.setFont(new Font("SansSerif", Font.BOLD, pt));
                    while (pt > 10 && g.getFontMetrics().stringWidth(value) > available) {
                        Font current = g.getFont(); pt--; g.setFont(current.deriveFont((float) pt));
                    }
                    // Text that still does not fit at 10 points is cut with an ellipsis by fit().
                    String clipped = fit(g, value, available);
                    int textX = left ? 12 : (w - g.getFontMetrics().stringWidth(clipped)) / 2;
                    g.setColor(primary && !left ? new Color(52, 28, 14) : CREAM);
                    // Centres the font's full line height inside the button, then converts that
                    // top edge to a baseline by adding the ascent.
                    int baseline = (h - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent();
                    g.drawString(clipped, textX, play ? baseline - 5 : baseline);
                    // The play button moves its main label up 5 pixels and draws a small subtitle
                    // near the bottom edge, sized at most 11 points.
                    if (play) text(g, t("УВІЙТИ В ВАЛЬХЕЙМ", "ENTER VALHEIM"), 0, Math.max(baseline + 10, h - 12), Math.min(11, h / 5), new Color(52, 28, 14), w, true, true);
                    else if (primary && left) {
                        // A small flag-shaped marker near the right edge, drawn only on primary
                        // left-aligned buttons, which is the current sidebar page.
                        int markX = w - 18; int centerY = h / 2; g.setColor(GOLD); g.setStroke(new BasicStroke(1.4f));
                        g.drawLine(markX, centerY - 8, markX, centerY + 8);
                        g.drawLine(markX, centerY - 8, markX + 6, centerY - 3);
                        g.drawLine(markX + 6, centerY - 3, markX, centerY + 1);
                    }
                    g.dispose();
                }
            };
            button.setBorderPainted(false); button.setContentAreaFilled(false); button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            button.setToolTipText(text); button.putClientProperty("valheim.bounds", new Rectangle(x, y, w, h));
            button.addActionListener(event -> action.run()); add(button); return button;
        }

        // Buttons keep their bounds in design coordinates and are scaled to the current panel size.
        @Override public void doLayout() {
            // Independent horizontal and vertical factors, so the layout stretches rather than
            // letterboxing. In a 990-wide window, x 625 becomes (int)(625 × 0.773) = 483.
            double sx = getWidth() / (double) DESIGN_WIDTH, sy = getHeight() / (double) DESIGN_HEIGHT;
            for (Component child : getComponents()) {
                // Every child must carry "valheim.bounds"; button() sets it, so children added any
                // other way would fail here.
                Rectangle bounds = (Rectangle) ((JComponent) child).getClientProperty("valheim.bounds");
                child.setBounds((int) (bounds.x * sx), (int) (bounds.y * sy), (int) (bounds.width * sx), (int) (bounds.height * sy));
            }
        }

        @Override protected void paintComponent(Graphics raw) {
            // After scaling, all drawing uses design coordinates. Sidebar and right-column art
            // come first, then the page's own content, then the footer, which is drawn last so it
            // covers anything reaching below y 615.
            super.paintComponent(raw); Graphics2D g = prepare(raw); g.scale(getWidth() / (double) DESIGN_WIDTH, getHeight() / (double) DESIGN_HEIGHT);
            g.setColor(DARK); g.fillRect(0, 0, DESIGN_WIDTH, DESIGN_HEIGHT);
            int left = contentLeft();
            wood(g, 0, 0, left - 4, DESIGN_HEIGHT);
            // The source rectangle arguments are pixel crops inside the artwork; a differently
            // sized replacement image would show different regions.
            image(g, overview, (left - 177) / 2, page == Page.SERVERS ? 52 : 12, 177, 158, 9, 33, 175, 158);
            g.setColor(new Color(49, 37, 29)); g.fillRect(left - 8, 0, 8, DESIGN_HEIGHT); g.setColor(TRIM); g.drawLine(left - 1, 0, left - 1, DESIGN_HEIGHT);
            if (page != Page.NEWS) {
                image(g, overview, 978, 0, 302, 614, 978, 26, 302, 614);
                g.setColor(new Color(20, 35, 43)); g.fillRect(1005, 56, 244, 44);
                text(g, identity == null ? t("Гість · профіль Fjordhall", "Guest · Fjordhall profile") : identity.name(), 1010, 80, 15, MUTED, 236, true, false);
            }
            if (page == Page.SERVERS) image(g, servers, left, 0, 710, 49, 268, 26, 710, 49);
            if (page == Page.NEWS) {
                image(g, newsArt, 0, 0, DESIGN_WIDTH, 28, 0, 0, 1174, 28);
                image(g, newsArt, 26, 32, 193, 95, 29, 44, 194, 97);
                image(g, newsArt, 1037, 31, 237, 582, 1037, 49, 237, 583);
                wood(g, 1054, 447, 193, 145); g.setColor(new Color(48, 34, 25)); g.fillRect(1071, 49, 175, 92);
                text(g, t("МІЙ ВІКІНГ", "MY VIKING"), 1071, 88, 20, GOLD, 175, true, true);
                text(g, identity == null ? t("Гість · IC5", "Guest · IC5") : identity.name(), 1071, 114, 15, MUTED, 175, true, false);
            }
            switch (page) { case OVERVIEW -> overview(g); case SERVERS -> worlds(g); case MODS -> mods(g);
                case STORE -> entries(g); case NEWS -> news(g); case SAVES -> saves(g); }
            wood(g, left, 615, DESIGN_WIDTH - left, 79); g.setColor(TRIM); g.fillRect(left, 614, DESIGN_WIDTH - left, 4);
            text(g, t("Клієнт Valheim · Steam", "Valheim client · Steam"), left + 20, 647, 15, CREAM, 220, false, true);
            // The footer shows the status text when set; otherwise it shows the selected address,
            // or a demo-mode label when nothing real is selected.
            text(g, status.isEmpty() ? (selected == null || selected.demo()
                    ? t("Клієнт Steam · демо\u0440ежим", "Steam client · demo mode")
                    : selected.address()) : status, left + 20, 675, 13, MUTED, 390, false, false);
            g.dispose();
        }

        private void overview(Graphics2D g) {
            image(g, overview, 199, 0, 779, 274, 201, 26, 777, 274);
            panel(g, 219, 272, 742, 197, false, false);
            pill(g, t("СЕЗОН «ASHLANDS» · FJORDHALL.EXAMPLE", "ASHLANDS SEASON · FJORDHALL.EXAMPLE"), 448, 260, 303);
            text(g, t("VALHEIM · ПОДОРОЖ В АШЛЕНДЗ", "VALHEIM · JOURNEY TO ASHLANDS"), 243, 329, 34, GOLD, 697, true, true);
            text(g, t("Клієнт Steam, збірки BepInEx та резервні копії", "Steam client, BepInEx packs, and world backups"), 250, 354, 14, MUTED, 679, true, false);
            text(g, selected == null ? t("Світ не вибрано", "No world selected") : "◉ " + selected.name() + " · "
                + (selected.demo() ? t("Приклад світу", "Example world") : selected.address()), 265, 393, 14, CREAM, 528, false, true);
            text(g, t("Світи спільноти  ◆  BepInEx  ◆  Сейви", "Community worlds  ◆  BepInEx  ◆  Saves"), 254, 449, 14, GOLD, 673, true, false);
            panel(g, 219, 483, 364, 115, true, false); panel(g, 596, 483, 365, 115, true, false);
            text(g, t("Світ & Прогрес", "World & progress"), 282, 513, 19, CREAM, 280, false, true);
            text(g, t("Локальні копії світів і персонажів", "Local world and character backups"), 282, 538, 13, MUTED, 280, false, false);
            text(g, t("Активні модифікації", "Active modifications"), 662, 513, 19, CREAM, 280, false, true);
            text(g, (project.configured() ? t("Пакети проєкту", "Project packages") : t("Стартові пакети", "Starter packages"))
                + " · " + modsPacks().size(), 662, 538, 13, MUTED, 280, false, false);
        }

        private void worlds(Graphics2D g) {
            heading(g, t("Сервери та Світи · Valheim", "Servers and worlds · Valheim"),
                t("Виберіть виділений світ спільноти fjordhall.example", "Choose a dedicated world from the fjordhall.example community"), false);
            List<World> values = filteredWorlds();
            // Row y 218 + i × 115 must stay in step with the select buttons created in render(),
            // which sit 35 pixels lower in each row.
            for (int i = 0; i < Math.min(3, values.size() - offset); i++) {
                World world = values.get(offset + i); int y = 218 + i * 115;
                row(g, 294, y, 648, world.name(), (world.demo() ? t("Приклад світу", "Example world")
                        : world.address()) + " · " + category(world.category())
                        + (serverStatus.containsKey(world.address()) ? " · " + serverStatus.get(world.address()) : ""),
                    world.equals(selected), i == 0 ? "◆" : "◇");
            }
            // An empty filter result draws a hint row instead of the list; no select buttons exist
            // then either.
            if (values.isEmpty()) row(g, 294, 218, 648, t("У цьому списку ще немає серверів", "No servers in this list yet"),
                t("Додай свій світ через кнопку «Додати IP».", "Use Add address to add a world."), false, "◆");
        }

        /**
         * Unknown or missing category codes show as "Vanilla". This mapping serves both world
         * categories and pack editions.
         */
        private String category(String code) {
            return switch (code) {
                case "MODDED", "MODPACK" -> "BepInEx"; case "HARDCORE" -> "Hardcore / Ashlands";
                case "PATCH" -> t("Патч", "Patch"); case "ADDONS" -> t("Доповнення", "Add-on"); default -> "Vanilla"; };
        }

        private void mods(Graphics2D g) {
            heading(g, t("Моди та Збірка BepInEx · Valheim", "BepInEx mods and packs · Valheim"),
                t("Завантаження ZIP проєкту та перевірка SHA-256", "Project ZIP downloads and SHA-256 verification"), true);
            // Walks the plugins directory on every repaint, so repaint cost grows with the number
            // of files there.
            long plugins = pluginCount();
            pill(g, plugins >= 0 ? t("Локальні DLL BepInEx", "Local BepInEx DLLs") + " · " + plugins
                : t("Папку плагінів ще не визначено", "Plugins folder is not configured"), 219, 177, 245);
            pill(g, (project.configured() ? t("Пакети проєкту", "Project packages") : t("Стартові пакети", "Starter packages"))
                + " · " + modsPacks().size(), 477, 177, 168);
            List<DesktopProject.Pack> packs = modsPacks();
            for (int i = 0; i < Math.min(3, packs.size() - offset); i++) {
                DesktopProject.Pack pack = packs.get(offset + i); int y = 219 + i * 105;
                // Pack size is shown in MiB to one decimal place, with the edition passed through
                // the same category labels as worlds.
                row(g, 219, y, 743, pack.name(), String.format(Locale.ROOT, "%.1f MiB · %s · SHA-256",
                    pack.size() / 1048576.0, category(pack.edition())), false, "⚒");
            }
            if (packs.isEmpty()) {
                row(g, 219, 219, 743, t("Пакети BepInEx", "BepInEx packs"), t("Джерела ZIP задаються в конструкторі.", "Set ZIP sources in the builder."), false, "⚒");
                row(g, 219, 324, 743, t("Перевірка файлів", "File verification"), t("Обери локальний файл і звір контрольну суму.", "Select a local file and check its checksum."), false, "✓");
                row(g, 219, 429, 743, t("Графічні пакети й моди", "Visual packs and mods"), t("Додай ZIP, його розмір і SHA-256 до проєкту.", "Add a ZIP, its size, and SHA-256 to the project."), false, "◇");
            }
        }

        private void entries(Graphics2D g) {
            boolean products = page == Page.STORE;
            heading(g, (products ? pageName(Page.STORE) : pageName(Page.NEWS)) + " · Valheim",
                products ? t("Спорядження, набори й декор проєкту", "Project equipment, packs, and decoration")
                    : t("Оголошення проєкту та оновлення Valheim", "Project announcements and Valheim updates"), true);
            List<DesktopProject.Entry> entries = filteredProducts();
            // The store mockup appears only for an unconfigured project on the "all" filter with
            // no entries; other empty cases get a single hint row.
            if (entries.isEmpty() && products && !project.configured() && filter == 0) {
                panel(g, 219, 159, 743, 219, false, false);
                image(g, shop, 222, 164, 358, 209, 223, 189, 358, 210);
                text(g, t("Набір «Ярл Півночі»", "Jarl of the North pack"), 601, 226, 24, CREAM, 324, false, true);
                text(g, t("Приклад оформлення магазину", "Store design preview"), 601, 256, 15, MUTED, 324, false, false);
                text(g, t("Товари додаються через конструктор.", "Products are configured in the builder."), 601, 285, 13, MUTED, 324, false, false);
                row(g, 219, 394, 360, t("VIP-статус", "VIP status"), t("Приклад пропозиції", "Example offer"), false, "◆");
                row(g, 598, 394, 364, t("Пакет декору", "Decoration pack"), t("Приклад пропозиції", "Example offer"), false, "⚒");
            } else if (entries.isEmpty()) row(g, 219, 187, 743,
                t("У цій категорії ще немає товарів", "No items in this category yet"),
                t("Товари налаштовуються в конструкторі.", "Products are configured in the builder."), false, "◆");
            else for (int i = 0; i < Math.min(3, entries.size() - offset); i++) {
                DesktopProject.Entry entry = entries.get(offset + i); int y = 187 + i * 116;
                row(g, 219, y, 743, entry.name(), entry.detail(), i == 0, products ? "◆" : "▧");
            }
        }

        /**
         * The entry at offset is featured in the large panel, and up to two following entries fill
         * the lower cards. Paging by three therefore makes the fourth entry the featured one on
         * page two.
         */
        private void news(Graphics2D g) {
            panel(g, 240, 24, 796, 91, true, false);
            text(g, t("Новини та Події · Valheim", "News and events · Valheim"), 263, 67, 30, GOLD, 598, false, true);
            text(g, t("Оновлення BepInEx, походи на босів та новини спільноти", "BepInEx updates, boss raids, and community news"), 264, 90, 13, MUTED, 585, false, false);
            List<DesktopProject.Entry> values = filteredNews();
            if (values.isEmpty()) { row(g, 263, 185, 746, t("У цій категорії ще немає новин", "No news in this category yet"),
                t("Новини з’являться після публікації проєкту.", "News appears after publication in the project."), false, "▧"); return; }
            panel(g, 263, 185, 745, 232, false, false);
            image(g, newsArt, 631, 193, 367, 210, 622, 222, 365, 151);
            g.setPaint(new GradientPaint(558, 0, new Color(19, 31, 41), 743, 0, new Color(19, 31, 41, 0)));
            g.fillRect(558, 193, 185, 210); pill(g, project.configured() ? t("ГОЛОВНА НОВИНА", "FEATURED NEWS") : t("ПРИКЛАД НОВИНИ", "NEWS PREVIEW"), 295, 236, 228);
            // Safe from index errors only because paginate() never moves offset past the last
            // entry and the list was checked for emptiness above.
            DesktopProject.Entry first = values.get(offset);
            wrapped(g, first.name(), 293, 284, 23, CREAM, 377, 2);
            wrapped(g, first.detail(), 294, 348, 14, MUTED, 345, 2);
            for (int i = 1; i < Math.min(3, values.size() - offset); i++) {
                DesktopProject.Entry entry = values.get(offset + i); int x = i == 1 ? 263 : 640;
                panel(g, x, 433, 366, 163, false, false);
                pill(g, switch (entry.category()) { case "UPDATE" -> t("ОНОВЛЕННЯ", "UPDATE");
                    case "BUILDING" -> t("БУДІВНИЦТВО", "BUILDING"); case "RAID" -> t("РЕЙД", "RAID"); default -> t("ПОДІЯ", "EVENT"); }, x + 22, 450, 161);
                wrapped(g, entry.name(), x + 22, 495, 16, CREAM, 324, 2);
                wrapped(g, entry.detail(), x + 22, 538, 12, MUTED, 320, 1);
            }
        }

        /**
         * Draws up to a given number of lines. The last allowed line, or any remainder that fits,
         * is drawn whole and clipped by text(). Earlier lines break at the last space before the
         * clipped width.
         */
        private void wrapped(Graphics2D g, String value, int x, int y, int size, Color color, int width, int lines) {
            String rest = value; for (int line = 0; line < lines && !rest.isBlank(); line++) {
                g.setFont(new Font("SansSerif", Font.PLAIN, size));
                // The font is set before measuring so the fit test uses the same size that text()
                // will draw with.
                if (line == lines - 1 || g.getFontMetrics().stringWidth(rest) <= width) {
                    text(g, rest, x, y + line * (size + 6), size, color, width, false, false); return;
                }
                String clipped = fit(g, rest, width);
                // Searching from two characters before the clipped length skips the ellipsis. With
                // "Queen raid and Ash…" (19 chars), the search from index 17 finds the space at
                // 14, so the first line is "Queen raid and" and "Ashlands opening" continues.
                int split = rest.lastIndexOf(' ', Math.max(0, clipped.length() - 2));
                // Without a usable space, the text is cut just before the ellipsis position, at
                // least one character in, so each pass consumes text and the loop ends.
                if (split <= 0) split = Math.max(1, clipped.length() - 1);
                text(g, rest.substring(0, split), x, y + line * (size + 6), size, color, width, false, false);
                rest = rest.substring(split).stripLeading();
            }
        }

        private void saves(Graphics2D g) {
            heading(g, t("Світи та Сейви · Valheim", "Worlds and saves · Valheim"),
                t("Резервне копіювання світів і персонажів", "Back up worlds and characters"), false);
            pill(g, identity == null ? t("Хмара IC5 · увійди", "IC5 cloud · sign in") : cloudListing == null
                ? t("Хмара IC5 · підключено", "IC5 cloud · connected")
                : String.format(Locale.ROOT, "%s · %.1f MiB", t("Хмара IC5", "IC5 cloud"), cloudListing.used() / 1048576.0), 225, 130, 205);
            List<Path> copies = localBackups();
            pill(g, t("Локальні копії", "Local backups") + " · " + copies.size(), 443, 130, 164);
            for (int i = 0; i < Math.min(3, copies.size() - offset); i++) {
                Path copy = copies.get(offset + i); int y = 171 + i * 107;
                // Automatic and manual backups are told apart only by the "Valheim-Auto-" file
                // name prefix.
                row(g, 222, y, 737, copy.getFileName().toString().startsWith("Valheim-Auto-")
                    ? t("Автоматична копія Valheim", "Automatic Valheim backup")
                    : t("Ручна копія Valheim", "Manual Valheim backup"), backupDate(copy), i == 0, "◆");
            }
            if (copies.isEmpty()) row(g, 222, 171, 737, t("Резервних копій ще немає", "No backups yet"),
                t("Обери папку сейвів і натисни «Новий бекап».", "Choose the saves folder, then select New backup."), true, "◆");
            text(g, autoBackupSummary(), 226, 523, 13, MUTED, 716, false, false);
            if (saveFolder != null) text(g, saveFolder.toString(), 226, 587, 13, MUTED, 716, false, false);
        }

        /**
         * With mainPanel set, a dark framed panel spans from the content edge to x 976. SERVERS
         * draws its title lower because of the banner art above it.
         */
        private void heading(Graphics2D g, String title, String subtitle, boolean mainPanel) {
            int left = contentLeft();
            if (mainPanel) panel(g, left + 5, 7, 971 - left, 144, true, false);
            int baseline = page == Page.SERVERS ? 101 : 82;
            text(g, title, left + 25, baseline, 29, GOLD, 528, false, true);
            text(g, subtitle, left + 25, baseline + 25, 13, MUTED, 506, false, false);
            g.setColor(TRIM); g.drawLine(left + 24, baseline + 45, 951, baseline + 45);
        }

        /**
         * Rows are 99 pixels tall. Wide rows keep 235 pixels clear on the right for action
         * buttons, while rows narrower than 400 keep only 100.
         */
        private void row(Graphics2D g, int x, int y, int w, String title, String subtitle, boolean active, String icon) {
            panel(g, x, y, w, 99, true, active);
            text(g, icon, x + 16, y + 64, 38, GOLD, 61, true, true);
            int textWidth = w < 400 ? w - 100 : w - 235;
            text(g, title, x + 88, y + 42, 20, CREAM, textWidth, false, true);
            text(g, subtitle, x + 88, y + 65, 13, MUTED, textWidth, false, false);
        }

        /**
         * A 27-pixel framed label with centred bold gold text clipped to the pill's inner width.
         */
        private void pill(Graphics2D g, String value, int x, int y, int w) {
            panel(g, x, y, w, 27, false, true); text(g, value, x + 5, y + 18, 12, GOLD, w - 10, true, true);
        }

        /**
         * Stretches one crop of the overview art over the area and darkens it with a translucent
         * brown fill.
         */
        private void wood(Graphics2D g, int x, int y, int w, int h) {
            image(g, overview, x, y, w, h, 8, 488, 168, 128); g.setColor(new Color(39, 25, 18, 121)); g.fillRect(x, y, w, h);
        }

        /**
         * Dark panels stretch a crop of the news art under a translucent overlay; light panels use
         * a vertical gradient. Both get a double border and four corner rivets, which turn gold
         * when active.
         */
        private void panel(Graphics2D g, int x, int y, int w, int h, boolean dark, boolean active) {
            if (dark) {
                image(g, newsArt, x, y, w, h, 794, 51, 77, 40);
                g.setColor(new Color(26, 15, 10, 75)); g.fillRect(x, y, w, h);
            } else { g.setPaint(new GradientPaint(x, y, new Color(36, 47, 52), x, y + h, DARK)); g.fillRect(x, y, w, h); }
            g.setColor(active ? GOLD : TRIM); g.drawRect(x, y, w, h); g.drawRect(x + 3, y + 3, w - 6, h - 6);
            // Rivets sit 4 pixels in from each corner, using 8-pixel squares, so panels smaller
            // than about 20 pixels overlap them.
            for (int cx : new int[]{x + 4, x + w - 14}) for (int cy : new int[]{y + 4, y + h - 14}) {
                g.setColor(new Color(95, 89, 77)); g.fillRect(cx, cy, 8, 8);
                g.setColor(active ? GOLD : TRIM); g.drawRect(cx, cy, 8, 8);
                g.setColor(new Color(35, 30, 27)); g.fillOval(cx + 2, cy + 2, 4, 4);
            }
        }
    }

    /**
     * Works on a copy, so rendering hints, scaling and dispose() never leak into the Graphics
     * Swing passes in; each caller disposes its copy when done.
     */
    private static Graphics2D prepare(Graphics raw) {
        Graphics2D g = (Graphics2D) raw.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        return g;
    }
    /**
     * Stretches the source rectangle (sx, sy, sw, sh) of the image onto the destination rectangle
     * (x, y, w, h).
     */
    private static void image(Graphics2D g, BufferedImage image, int x, int y, int w, int h, int sx, int sy, int sw, int sh) { g.drawImage(image, x, y, x + w, y + h, sx, sy, sx + sw, sy + sh, null); }
    /**
     * Sizes of 26 points and above switch to a serif face and may shrink, but not below 21. Any
     * remaining overflow is cut by fit(), and centring uses the clipped width.
     */
    private static void text(Graphics2D g, String value, int x, int y, int pt, Color color, int width, boolean centered, boolean strong) {
        String family = pt >= 26 ? "Serif" : "SansSerif"; g.setFont(new Font(family, strong ? Font.BOLD : Font.PLAIN, pt));
        if (pt >= 26) while (pt > 21 && g.getFontMetrics().stringWidth(value) > width) { Font current = g.getFont(); pt--; g.setFont(current.deriveFont((float) pt)); }
        String clipped = fit(g, value, width); int free = g.getFontMetrics().stringWidth(clipped); g.setColor(color); g.drawString(clipped, centered ? x + (width - free) / 2 : x, y);
    }
    private static String fit(Graphics2D g, String value, int width) {
        // Drops one code point at a time, so surrogate pairs are never split, until the text plus
        // "…" fits. If even "…" alone is too wide, end reaches 0 and only "…" is returned.
        if (g.getFontMetrics().stringWidth(value) <= width) return value; int end = value.length();
        while (end > 0 && g.getFontMetrics().stringWidth(value.substring(0, end) + "…") > width) end = value.offsetByCodePoints(end, -1);
        return value.substring(0, end) + "…";
    }
}
