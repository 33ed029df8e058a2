/*
 * Client for a remote Valheim save-backup service, authenticated by a session token checked at
 * construction. Every call builds its request through request(), which adds the command query, the
 * session header and a three-minute timeout. json() sends a request and parses a bounded JSON
 * object reply. list validates archive metadata, upload zips a backup folder and sends it with its
 * SHA-256, and delete removes an archive by id. restore downloads exactly the declared byte count,
 * verifies the server's checksum and unpacks the ZIP with ValheimFiles.restoreArchive. One shared
 * HttpClient with a ten-second connect timeout serves all instances.
 */
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class ValheimCloudClient {
	private static final URI ENDPOINT = URI.create(System.getProperty("valheim.cloud", "https://cloud-saves.example/launcher-builder/"));
	/**
	 * 128 MiB cap, applied both to ZIPs before upload and to sizes reported by list.
	 */
	private static final long MAX_ARCHIVE = 128L * 1024 * 1024;
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private final String session;

	record Archive(String id, long size, Instant created) {
		@Override public String toString() {
			// Example: a size of 3_145_728 bytes shows as "3.0 MiB", after the creation time in
			// the system time zone.
			return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()).format(created) + " · " + String.format("%.1f MiB", size / 1_048_576d);
		}
	}

	record Listing(List<Archive> archives, long used, long quota) {
	}

	ValheimCloudClient(ForumIdentity identity) {
		// The token must be exactly 64 lowercase hex characters, so a bad identity fails here
		// rather than on the first request.
		if (identity.session() == null || !identity.session().matches("[a-f0-9]{64}")) throw new IllegalArgumentException("IC5 session required");
		this.session = identity.session();
	}

	Listing list() throws IOException, InterruptedException {
		JsonObject root = json(request("list").GET().build(), 200);
		try {
			List<Archive> archives = new ArrayList<>();
			for (JsonElement item : root.getAsJsonArray("archives")) {
				JsonObject object = item.getAsJsonObject();
				String id = object.get("id").getAsString();
				long size = object.get("size").getAsLong();
				// Each id must be 32 lowercase hex characters and each size between 1 byte and 128
				// MiB. A 65th entry fails the whole listing.
				if (!id.matches("[a-f0-9]{32}") || size < 1 || size > MAX_ARCHIVE || archives.size() >= 64) throw new IOException("Invalid archive list");
				archives.add(new Archive(id, size, Instant.ofEpochSecond(object.get("created").getAsLong())));
			}
			return new Listing(List.copyOf(archives), root.get("used").getAsLong(), root.get("quota").getAsLong());
		} catch (RuntimeException error) {
			throw new IOException("Invalid cloud backup response", error);
		}
	}

	void upload(Path root) throws IOException, InterruptedException { upload(root, false); }
	void upload(Path root, boolean automatic) throws IOException, InterruptedException {
		// The temporary ZIP is deleted in finally whether or not the upload succeeds.
		Path zip = Files.createTempFile("valheim-cloud-", ".zip");
		try {
			ValheimFiles.archiveBackup(root, zip);
			if (Files.size(zip) > MAX_ARCHIVE) throw new IOException("Cloud ZIP exceeds 128 MiB");
			HttpRequest.Builder request = request("upload").header("Content-Type", "application/zip").header("X-Play-Game-SHA256", ValheimFiles.sha256(zip));
			// This header tells the server that the upload was automatic.
			if (automatic) request.header("X-Play-Game-Backup", "automatic");
			// Only status 201 counts as success; the parsed reply body is not used.
			json(request.PUT(HttpRequest.BodyPublishers.ofFile(zip)).build(), 201);
		} finally {
			Files.deleteIfExists(zip);
		}
	}

	Path restore(Archive archive, Path parent) throws IOException, InterruptedException {
		HttpResponse<InputStream> response = HTTP.send(request("download&backup=" + archive.id()).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
		// The temporary ZIP is created inside parent, where restoreArchive also stages its output.
		Path zip = Files.createTempFile(parent, ".valheim-cloud-", ".zip");
		try (InputStream body = response.body()) {
			if (response.statusCode() != 200) throw new IOException("Cloud download HTTP " + response.statusCode());
			String checksum = response.headers().firstValue("X-Play-Game-SHA256").orElse("");
			if (!checksum.matches("[a-f0-9]{64}")) throw new IOException("Missing download checksum");
			try (OutputStream out = Files.newOutputStream(zip)) {
				// Reads exactly the listed size. Example: for 100_000 bytes, the loop reads 65_536
				// and then 34_464; an early end of stream fails, and any further byte fails at the
				// check below.
				long remaining = archive.size();
				byte[] buffer = new byte[65_536];
				while (remaining > 0) {
					int read = body.read(buffer, 0, (int) Math.min(remaining, buffer.length));
					if (read == -1) throw new IOException("Incomplete cloud backup");
					out.write(buffer, 0, read);
					remaining -= read;
				}
				if (body.read() != -1) throw new IOException("Cloud backup is larger than declared");
			}
			// The checksum is compared only after the full download, and restoreArchive is never
			// reached on a mismatch.
			if (!checksum.equals(ValheimFiles.sha256(zip))) throw new IOException("Cloud backup checksum mismatch");
			return ValheimFiles.restoreArchive(zip, parent);
		} finally {
			Files.deleteIfExists(zip);
		}
	}

	void delete(Archive archive) throws IOException, InterruptedException {
		json(request("delete&backup=" + archive.id()).DELETE().build(), 200);
	}

	private HttpRequest.Builder request(String command) {
		// Resolving a query-only reference keeps the endpoint path and replaces the query, so
		// request("list") targets the endpoint with "?valheimSaves=list".
		return HttpRequest.newBuilder(ENDPOINT.resolve("?valheimSaves=" + command)).header("X-Play-Game-Session", session).timeout(Duration.ofMinutes(3));
	}

	private static JsonObject json(HttpRequest request, int expected) throws IOException, InterruptedException {
		HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
		try (InputStream body = response.body()) {
			// Reading one byte past 64 KiB detects an oversized reply without reading all of it.
			byte[] bytes = body.readNBytes(65_537);
			if (bytes.length > 65_536) throw new IOException("Invalid cloud response");
			try {
				JsonObject object = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
				// Parsing comes before the status check, so an "error" field in an
				// unexpected-status reply becomes the message. A non-JSON body, at any status,
				// falls to the catch and reports only the status.
				if (response.statusCode() != expected) throw new IOException(object.has("error") ? object.get("error").getAsString() : "Cloud HTTP " + response.statusCode());
				return object;
			} catch (RuntimeException error) {
				throw new IOException("Cloud HTTP " + response.statusCode(), error);
			}
		}
	}
}
