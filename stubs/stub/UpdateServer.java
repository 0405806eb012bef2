// Stand-in for the update server: the HTTP server that the version check (VersionCheckCallback)
// and the package download (FileDownloader) talk to. Written from the client's side only: what
// those two classes ask for and read.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves the files of one folder over HTTP on 127.0.0.1: GET /<name> gives the file <name>
 * (e.g. ver.txt, holding "ver=<latest version code>" and "url=<package URL>" on two lines, and the
 * package named there), anything else 404.
 */
public final class UpdateServer {

	private final HttpServer http;
	private final File folder;
	/** Pause after each 4 KB of a body, in ms: a slow line, so a download can be seen going on (0 = none). */
	public volatile long chunkDelayMs;

	/** Binds 127.0.0.1:port (0 = a free port) and starts serving the files in folder. */
	public UpdateServer(int port, File folder) throws IOException {
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		File file = new File(folder, name);
		boolean ok = ex.getRequestMethod().equals("GET") && !name.isEmpty() && !name.contains("/")
			&& !name.contains("\\") && !name.equals("..") && file.isFile();
		System.out.println("stub update " + ex.getRequestMethod() + " /" + name + (ok ? " 200" : " 404"));
		byte[] body = ok ? Files.readAllBytes(file.toPath()) : new byte[0];
		if (ok)
			ex.getResponseHeaders().set("Content-Type", name.endsWith(".txt") ? "text/plain; charset=UTF-8"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
		ex.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < body.length; i += 4096) {
				out.write(body, i, Math.min(4096, body.length - i));
				out.flush();
				if (chunkDelayMs > 0)
					try {
						Thread.sleep(chunkDelayMs);
					} catch (InterruptedException e) {
						return;
					}
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		UpdateServer s = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : 7002,
			new File(args.length > 1 ? args[1] : "."));
		System.out.println("update server stand-in on 127.0.0.1:" + s.getPort() + ", folder " + s.folder.getAbsolutePath());
		Thread.currentThread().join();
	}
}
