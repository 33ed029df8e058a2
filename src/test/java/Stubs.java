/*
 * Starts the stub server as a child process once per test JVM and waits until it reports ready.
 * signIn then plays the user's part of the forum device-code sign-in, so tests get a real
 * ForumIdentity.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

/** Starts stubs/ValheimStubs.java once per test run on the ports the build sets (valheim.cloud, valheim.query). */
final class Stubs {
	/**
	 * valheim.query must be set. Unboxing a missing property would fail while the class loads.
	 */
	static final int QUERY = Integer.getInteger("valheim.query");
	private static Process process;

	static synchronized void start() throws Exception {
		// Together with synchronized, this check keeps a second test class from starting a second
		// process on the same ports.
		if (process != null) return;
		// Only the port of valheim.cloud is passed on, because the stub serves files, sign-in and
		// cloud on that one port.
		int http = URI.create(System.getProperty("valheim.cloud")).getPort();
		// Runs the stub's source file with the current JDK's java. The relative path means the
		// tests must run from the project root.
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ValheimStubs.java",
			"http=" + http, "query=" + QUERY, "quota=1048576", "players=3", "capacity=10").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Kills the stub when the test JVM exits, since nothing else stops it.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Blocks until the stub's first line of output. The stub prints it only after both the
		// HTTP server and the UDP socket are bound.
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null || !line.startsWith("ready")) throw new IllegalStateException("stubs did not start");
	}

	/** Answers the forum's browser page as a user would. */
	static ForumIdentity signIn(String name, String answer) throws Exception {
		// The order matters. The browser form is answered before await, so the first poll already
		// finds the answer and returns, or throws on a refusal.
		ForumIdentity.Request request = ForumIdentity.request();
		HttpClient.newHttpClient().send(HttpRequest.newBuilder(request.browserUrl()).header("Content-Type", "application/x-www-form-urlencoded")
			.POST(HttpRequest.BodyPublishers.ofString("code=" + request.displayCode() + "&name=" + name + "&answer=" + answer)).build(), HttpResponse.BodyHandlers.discarding());
		return request.await();
	}
}
