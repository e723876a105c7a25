package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the anti-cheat list server that NexusTorchwood reads (getXml.php, getTime.php).
 * Serves a list file: one package name a line, blank lines skipped, read anew on each request.
 * getTime answers the file's modification stamp (milliseconds); getXml answers the list as
 * item elements and jhs, the lower-case hex MD5 of the items joined by ";". The XML has no
 * whitespace between elements, since NexusTorchwood reads every text event.
 */
public final class ListServer {

	public static final String XML_PATH = "/plugin/cih/getXml.php";
	public static final String TIME_PATH = "/plugin/cih/getTime.php";

	private final HttpServer server;
	private final File list;

	private ListServer(File list) throws IOException {
		this.list = list;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(TIME_PATH, ex -> answer(ex, String.valueOf(list.lastModified())));
		server.createContext(XML_PATH, ex -> answer(ex, xml()));
		server.start();
	}

	public static ListServer start(File list) throws IOException {
		return new ListServer(list);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	public void close() {
		server.stop(0);
	}

	private String xml() throws IOException {
		List<String> items = new ArrayList<>();
		for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty())
				items.add(line.trim());
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><list>");
		for (String item : items)
			sb.append("<item>").append(item).append("</item>");
		return sb.append("<jhs>").append(md5(String.join(";", items))).append("</jhs></list>").toString();
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange ex, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
