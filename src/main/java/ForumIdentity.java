/*
 * Forum sign-in by device code: request() asks the forum (ValheimLauncher.FORUM) for a code that
 * the user confirms in the browser, and Request.await() polls every two seconds until the forum
 * confirms, refuses or expires it. The identity carries the forum session, member id and name.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

final class ForumIdentity {
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private String session;
	private final long id;
	private final String name;

	private ForumIdentity(String session, long id, String name) {
		this.session = session;
		this.id = id;
		this.name = name;
	}

	String session() { return session; }
	long id() { return id; }
	String name() { return name; }

	/**
	 * Tells the forum to end the session and forgets it; a forum that cannot be reached only
	 * misses the notice.
	 */
	void signOut() {
		if (session == null) return;
		try {
			HTTP.send(HttpRequest.newBuilder(ValheimLauncher.FORUM.resolve("launcher-auth/signout")).header("X-Play-Game-Session", session)
				.timeout(Duration.ofSeconds(5)).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
		} catch (IOException ignored) {
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
		session = null;
	}

	static Request request() throws IOException, InterruptedException {
		HttpResponse<String> response = send(HttpRequest.newBuilder(ValheimLauncher.FORUM.resolve("launcher-auth/request")).POST(HttpRequest.BodyPublishers.noBody()));
		JsonObject reply = json(response, 200);
		return new Request(reply.get("device").getAsString(), reply.get("code").getAsString());
	}

	static final class Request {
		private final String device;
		private final String code;

		private Request(String device, String code) {
			this.device = device;
			this.code = code;
		}

		String displayCode() { return code; }

		URI browserUrl() { return ValheimLauncher.FORUM.resolve("launcher-auth/confirm?code=" + code); }

		ForumIdentity await() throws IOException, InterruptedException {
			while (true) {
				HttpResponse<String> response = send(HttpRequest.newBuilder(ValheimLauncher.FORUM.resolve("launcher-auth/poll?device=" + device)).GET());
				if (response.statusCode() != 202) {
					JsonObject reply = json(response, 200);
					return new ForumIdentity(reply.get("session").getAsString(), reply.get("id").getAsLong(), reply.get("name").getAsString());
				}
				Thread.sleep(2000);
			}
		}
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return HTTP.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JsonObject json(HttpResponse<String> response, int expected) throws IOException {
		try {
			JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
			if (response.statusCode() != expected) throw new IOException(reply.has("error") ? reply.get("error").getAsString() : "Forum HTTP " + response.statusCode());
			return reply;
		} catch (RuntimeException error) {
			throw new IOException("Forum HTTP " + response.statusCode(), error);
		}
	}
}
