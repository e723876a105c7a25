// Stand-in for the expansion file server: serves one given file over HTTP on loopback at
// /<file name>, honouring "Range: bytes=N-[M]" (206), 404 for any other path. The Range header of
// every request is recorded (null when absent).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileServer {

	private final HttpServer server;
	private final File file;
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

	private FileServer(File file) throws IOException {
		this.file = file;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
		server.start();
	}

	public static FileServer start(File file) throws IOException {
		return new FileServer(file);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The address the file is served at. */
	public String url() {
		return "http://127.0.0.1:" + port() + "/" + file.getName();
	}

	/** The Range header of each request so far, in order; null for a request without one. */
	public List<String> ranges() {
		synchronized (ranges) {
			return new ArrayList<String>(ranges);
		}
	}

	public void close() {
		server.stop(0);
	}

	private void serve(HttpExchange ex) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		if(!ex.getRequestURI().getPath().equals("/" + file.getName()) || !file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long length = file.length();
		long from = 0;
		long to = length - 1;
		int status = 200;
		if(range != null && range.startsWith("bytes=")) {
			String[] parts = range.substring(6).split("-", 2);
			from = Long.parseLong(parts[0].trim());
			if(parts.length > 1 && parts[1].trim().length() > 0)
				to = Math.min(to, Long.parseLong(parts[1].trim()));
			if(from >= length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		long count = to - from + 1;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(status, count == 0 ? -1 : count);
		if(count == 0)
			return;
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(from);
			OutputStream out = ex.getResponseBody();
			byte[] buffer = new byte[8192];
			while(count > 0) {
				int n = raf.read(buffer, 0, (int) Math.min(buffer.length, count));
				if(n < 0)
					break;
				out.write(buffer, 0, n);
				count -= n;
			}
		} finally {
			raf.close();
		}
	}
}
