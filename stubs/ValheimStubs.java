/*
 * Local replacements and stand-ins for the launcher's outside services, one JDK-only program on
 * 127.0.0.1. Start: java stubs/ValheimStubs.java [http=8765] [query=2457] [quota=8388608]
 * [players=3] [capacity=10] [packs=stubs/packs]
 * - /files/NAME: the pack download host (small working replacement), serving the packs folder.
 * - /launcher-auth/...: a plain STAND-IN for the forum's sign-in (not rebuilt): device codes that a
 *   browser page confirms, random 64-hex sessions until sign-out.
 * - /launcher-builder/?valheimSaves=list|upload|download|delete: the cloud-save server (small
 *   working replacement), archives kept in memory per member up to the quota and 64 archives.
 * - UDP query port: a game server's Steam query (A2S_INFO) responder (small working replacement).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class ValheimStubs {
	record Device(String code, long expires, String[] answer) {
	}

	record Member(long id, String name) {
	}

	record Archive(byte[] data, String sha256, long created) {
	}

	static final SecureRandom RANDOM = new SecureRandom();
	static final Map<String, Device> devices = new HashMap<>();
	static final Map<String, Member> sessions = new HashMap<>();
	static final Map<String, Long> members = new HashMap<>();
	static final Map<Long, Map<String, Archive>> archives = new HashMap<>();
	static long quota;

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>(Map.of("http", "8765", "query", "2457", "quota", "8388608", "players", "3", "capacity", "10", "packs", "stubs/packs"));
		for (String arg : args) options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		quota = Long.parseLong(options.get("quota"));
		Path packs = Path.of(options.get("packs"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(options.get("http"))), 0);
		server.createContext("/files/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring("/files/".length());
			Path file = packs.resolve(name).normalize();
			if (name.contains("/") || !file.startsWith(packs) || !Files.isRegularFile(file)) send(exchange, 404, "{\"error\":\"not_found\"}");
			else send(exchange, 200, Files.readAllBytes(file), "application/zip");
		});
		server.createContext("/launcher-auth/", ValheimStubs::forum);
		server.createContext("/launcher-builder/", ValheimStubs::cloud);
		server.setExecutor(Executors.newFixedThreadPool(4));
		server.start();
		DatagramSocket query = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(options.get("query"))));
		Thread responder = new Thread(() -> respond(query, Integer.parseInt(options.get("players")), Integer.parseInt(options.get("capacity"))));
		responder.setDaemon(true);
		responder.start();
		System.out.println("ready http=" + server.getAddress().getPort() + " query=" + query.getLocalPort());
	}

	// Forum sign-in stand-in.
	static synchronized void forum(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/launcher-auth/".length());
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		boolean post = exchange.getRequestMethod().equals("POST");
		if (path.equals("request") && post) {
			String device = hex(16), code = hex(2).toUpperCase() + "-" + hex(2).toUpperCase();
			devices.put(device, new Device(code, System.currentTimeMillis() + 600_000, new String[1]));
			send(exchange, 200, "{\"device\":\"" + device + "\",\"code\":\"" + code + "\"}");
		} else if (path.equals("poll")) {
			Device device = devices.get(query.getOrDefault("device", ""));
			String answer = device == null ? null : device.answer()[0];
			if (device == null) send(exchange, 404, "{\"error\":\"unknown_request\"}");
			else if (System.currentTimeMillis() > device.expires()) { devices.remove(query.get("device")); send(exchange, 410, "{\"error\":\"expired\"}"); }
			else if (answer == null) send(exchange, 202, "{\"status\":\"pending\"}");
			else if (answer.equals("refused")) { devices.remove(query.get("device")); send(exchange, 403, "{\"error\":\"refused\"}"); }
			else {
				devices.remove(query.get("device"));
				String session = hex(32);
				Member member = new Member(members.computeIfAbsent(answer, name -> 1001L + members.size()), answer);
				sessions.put(session, member);
				send(exchange, 200, "{\"session\":\"" + session + "\",\"id\":" + member.id() + ",\"name\":\"" + member.name().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
			}
		} else if (path.equals("confirm")) {
			if (post) query = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String code = query.getOrDefault("code", "");
			Device device = devices.values().stream().filter(value -> value.code().equals(code) && value.answer()[0] == null).findFirst().orElse(null);
			String name = query.getOrDefault("name", "").strip();
			if (device == null) page(exchange, 404, "<p>Unknown or finished sign-in code.</p>");
			else if (!post) page(exchange, 200, "<p>Launcher sign-in code <b>" + code + "</b></p><form method=\"post\"><input type=\"hidden\" name=\"code\" value=\"" + code
				+ "\"><label>Name <input name=\"name\"></label> <button name=\"answer\" value=\"confirm\">Confirm</button> <button name=\"answer\" value=\"refuse\">Refuse</button></form>");
			else if (query.getOrDefault("answer", "confirm").equals("refuse")) { device.answer()[0] = "refused"; page(exchange, 200, "<p>Sign-in refused.</p>"); }
			else if (name.isEmpty() || name.length() > 60 || name.equals("refused") || name.chars().anyMatch(Character::isISOControl)) page(exchange, 400, "<p>Enter a name of up to 60 characters.</p>");
			else { device.answer()[0] = name; page(exchange, 200, "<p>Signed in as " + escape(name) + ". Return to the launcher.</p>"); }
		} else if (path.equals("signout") && post) {
			sessions.remove(exchange.getRequestHeaders().getFirst("X-Play-Game-Session"));
			send(exchange, 200, "{}");
		} else send(exchange, 404, "{\"error\":\"not_found\"}");
	}

	// Cloud-save replacement.
	static synchronized void cloud(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		Member member = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Play-Game-Session")));
		if (member == null) { send(exchange, 401, "{\"error\":\"session_required\"}"); return; }
		Map<String, Archive> stored = archives.computeIfAbsent(member.id(), id -> new LinkedHashMap<>());
		long used = stored.values().stream().mapToLong(archive -> archive.data().length).sum();
		String command = query.getOrDefault("valheimSaves", ""), method = exchange.getRequestMethod();
		Archive archive = stored.get(query.getOrDefault("backup", ""));
		if (command.equals("list") && method.equals("GET")) {
			StringBuilder list = new StringBuilder();
			stored.forEach((id, value) -> list.append(list.length() == 0 ? "" : ",").append("{\"id\":\"").append(id).append("\",\"size\":").append(value.data().length).append(",\"created\":").append(value.created()).append('}'));
			send(exchange, 200, "{\"archives\":[" + list + "],\"used\":" + used + ",\"quota\":" + quota + "}");
		} else if (command.equals("upload") && method.equals("PUT")) {
			byte[] data = exchange.getRequestBody().readAllBytes();
			String sha256 = sha256(data);
			if (data.length == 0 || !sha256.equals(exchange.getRequestHeaders().getFirst("X-Play-Game-SHA256"))) send(exchange, 400, "{\"error\":\"checksum_mismatch\"}");
			else if (used + data.length > quota || stored.size() >= 64) send(exchange, 413, "{\"error\":\"quota_exceeded\"}");
			else {
				String id = hex(16);
				stored.put(id, new Archive(data, sha256, System.currentTimeMillis() / 1000));
				send(exchange, 201, "{\"id\":\"" + id + "\"}");
			}
		} else if ((command.equals("download") || command.equals("delete")) && archive == null) send(exchange, 404, "{\"error\":\"not_found\"}");
		else if (command.equals("download") && method.equals("GET")) {
			exchange.getResponseHeaders().set("X-Play-Game-SHA256", archive.sha256());
			send(exchange, 200, archive.data(), "application/zip");
		} else if (command.equals("delete") && method.equals("DELETE")) {
			stored.remove(query.get("backup"));
			send(exchange, 200, "{\"deleted\":\"" + query.get("backup") + "\"}");
		} else send(exchange, 400, "{\"error\":\"unknown_command\"}");
	}

	// Steam query (A2S_INFO) responder: a challenge first, then the info reply.
	static void respond(DatagramSocket socket, int players, int capacity) {
		byte[] request = "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0".getBytes(StandardCharsets.ISO_8859_1);
		byte[] challenge = new byte[4];
		RANDOM.nextBytes(challenge);
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(new byte[1400], 1400);
				socket.receive(packet);
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				if (data.length < request.length || !Arrays.equals(Arrays.copyOf(data, request.length), request)) continue;
				ByteBuffer reply = ByteBuffer.allocate(1400).order(ByteOrder.LITTLE_ENDIAN).putInt(-1);
				if (data.length == request.length + 4 && Arrays.equals(Arrays.copyOfRange(data, request.length, data.length), challenge)) {
					reply.put((byte) 0x49).put((byte) 17);
					// Name, map, folder and game are fixed strings here and the version is always
					// 0.0.0, whereas a real game server reports its own values; only players and
					// capacity come from the options.
					for (String text : new String[] {"Fjordhall local stub", "Dedicated", "valheim", "Valheim"}) reply.put(text.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
					reply.putShort((short) 0).put((byte) players).put((byte) capacity).put((byte) 0).put((byte) 'd').put((byte) 'l').put((byte) 0).put((byte) 0).put("0.0.0".getBytes(StandardCharsets.UTF_8)).put((byte) 0);
				} else reply.put((byte) 0x41).put(challenge);
				socket.send(new DatagramPacket(reply.array(), reply.position(), packet.getSocketAddress()));
			} catch (IOException error) {
				System.err.println("query: " + error);
			}
		}
	}

	static Map<String, String> form(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null) for (String pair : text.split("&")) {
			int split = pair.indexOf('=');
			if (split > 0) values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	static void page(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, ("<!doctype html><meta charset=\"utf-8\"><title>Forum sign-in (stand-in)</title>" + body).getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
	}

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, json.getBytes(StandardCharsets.UTF_8), "application/json");
	}

	static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (var out = exchange.getResponseBody()) { out.write(body); }
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String hex(int bytes) {
		byte[] value = new byte[bytes];
		RANDOM.nextBytes(value);
		return HexFormat.of().formatHex(value);
	}

	static String sha256(byte[] data) {
		try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
		catch (java.security.NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
	}
}
