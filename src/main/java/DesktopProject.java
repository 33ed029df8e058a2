/*
 * The launcher's project configuration, read from the classpath resource /desktop-project.properties:
 * servers (server.N.*), packs (pack.N.*), store products (product.N.*), news (news.N.*) and the
 * store= and forum= addresses. Without that resource the project is unconfigured and every list is
 * empty. updateServers seeds the project's servers into the launcher's settings once per version.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

final class DesktopProject {
	record Server(String name, String address, String category, int queryPort) {
	}

	record Pack(String name, URI url, long size, String sha256, String edition) {
	}

	record Entry(String name, String detail, URI url, String category) {
	}

	private final Properties properties = new Properties();
	private final boolean configured;

	DesktopProject(Class<?> owner) {
		try (InputStream input = owner.getResourceAsStream("/desktop-project.properties")) {
			if (input != null) properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
			configured = input != null;
		} catch (IOException error) {
			throw new UncheckedIOException(error);
		}
	}

	Preferences preferences(Class<?> owner, String name) {
		return Preferences.userNodeForPackage(owner).node(name);
	}

	boolean configured() {
		return configured;
	}

	List<Server> servers() {
		return items(properties, "server.", key -> new Server(properties.getProperty(key + "name"), properties.getProperty(key + "address", ""),
			properties.getProperty(key + "category", ""), Integer.parseInt(properties.getProperty(key + "queryPort", "0"))));
	}

	List<Pack> packs() {
		return packs(properties);
	}

	static List<Pack> packs(Properties properties) {
		return items(properties, "pack.", key -> new Pack(properties.getProperty(key + "name"), uri(properties.getProperty(key + "url")),
			Long.parseLong(properties.getProperty(key + "size", "0")), properties.getProperty(key + "sha256", ""), properties.getProperty(key + "edition", "")));
	}

	List<Entry> entries(boolean products) {
		return items(properties, products ? "product." : "news.", key -> new Entry(properties.getProperty(key + "name"),
			properties.getProperty(key + "detail", ""), uri(properties.getProperty(key + "url")), properties.getProperty(key + "category", "")));
	}

	URI store(URI fallback) {
		return properties.containsKey("store") ? uri(properties.getProperty("store")) : fallback;
	}

	URI forum(URI fallback) {
		return properties.containsKey("forum") ? uri(properties.getProperty("forum")) : fallback;
	}

	/**
	 * Lines are "name\taddress\tcategory[\tqueryPort]". Once per version, the lines whose address
	 * is not stored yet go in front of the stored "servers" setting; the same version again
	 * changes nothing, so servers the user removed stay removed.
	 */
	static void updateServers(Preferences settings, List<String> lines, int version) {
		if (lines.isEmpty() || settings.getInt("servers-version", 0) >= version) return;
		List<String> stored = Arrays.stream(settings.get("servers", "").split("\n")).filter(line -> !line.isEmpty()).toList();
		Set<String> addresses = stored.stream().map(DesktopProject::address).collect(Collectors.toSet());
		List<String> servers = new ArrayList<>(lines.stream().filter(line -> !addresses.contains(address(line))).toList());
		servers.addAll(stored);
		settings.put("servers", String.join("\n", servers));
		settings.putInt("servers-version", version);
	}

	private static String address(String line) {
		String[] fields = line.split("\t", -1);
		return fields.length > 1 ? fields[1] : "";
	}

	private static <T> List<T> items(Properties properties, String prefix, Function<String, T> item) {
		List<T> items = new ArrayList<>();
		for (int index = 1; properties.getProperty(prefix + index + ".name") != null; index++) items.add(item.apply(prefix + index + "."));
		return List.copyOf(items);
	}

	private static URI uri(String value) {
		return value == null ? null : URI.create(value);
	}
}
