/*
 * Downloads a pack into a new file in a staging folder, reporting percent as bytes arrive and
 * refusing a non-200 status or a body longer than the declared size. ValheimFiles checks size and
 * SHA-256 afterwards.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.IntConsumer;

final class PackDownload {
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();

	private PackDownload() {
	}

	static Path fetch(URI url, Path staging, String readable, long size, IntConsumer percent) throws IOException, InterruptedException {
		HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(url).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
		Path file = staging.resolve(readable + ".zip");
		try (InputStream body = response.body()) {
			if (response.statusCode() != 200) throw new IOException("Download HTTP " + response.statusCode());
			percent.accept(0);
			try (OutputStream out = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
				byte[] buffer = new byte[65_536];
				long total = 0;
				int read;
				while ((read = body.read(buffer)) != -1) {
					total += read;
					if (total > size) throw new IOException("Download is larger than declared");
					out.write(buffer, 0, read);
					percent.accept((int) (total * 100 / size));
				}
			}
		}
		return file;
	}
}
