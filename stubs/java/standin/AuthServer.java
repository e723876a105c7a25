// Stand-in for the publisher's auth server: answers ProfileSender's TCP packets on loopback.
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Packets are [length u16][command u16][body], little-endian, the length counting itself; with
 * network encryption on, the body is Base64. Each connection is served until the client closes
 * it. SMS consent is asked once per phone number; a blocked app version gets exception code
 * -50 - n (n = its place in the block list), whose text AU_CS_GET_EXCEPTION_MESSAGE fetches.
 * Point ProfileSender here with -Drentevo.auth.host=127.0.0.1 and rentevo.auth.port (plain) or
 * rentevo.auth.encryptedPort (Base64) = port().
 */
public class AuthServer {

	private static final int AU_CS_APP_AUTH_V8 = 274;
	private static final int AU_CS_SMS_AGREE = 512;
	private static final int AU_CS_GET_EXCEPTION_MESSAGE = 1280;

	private final ServerSocket server;
	private final boolean base64;
	private final Set<String> asked = new HashSet<>();
	private final Set<String> agreed = new HashSet<>();
	private final List<String[]> blocked = new ArrayList<>();

	protected AuthServer(boolean base64) throws IOException {
		this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		this.base64 = base64;
	}

	public static AuthServer start(boolean base64) throws IOException {
		AuthServer s = new AuthServer(base64);
		s.listen();
		return s;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	/** The server operator's block: that app version gets an exception answer. */
	public synchronized void block(String version, boolean forceKill, String message) {
		blocked.add(new String[] { version, forceKill ? "1" : "0", message });
	}

	public synchronized boolean agreed(String phoneNumber) {
		return agreed.contains(phoneNumber);
	}

	protected void listen() {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					serve(new Packet(s.getInputStream()), s.getOutputStream());
				} catch (IOException e) {
					// the client closed the connection, or the server was closed
				}
			}
		}, getClass().getSimpleName());
		t.setDaemon(true);
		t.start();
	}

	protected void serve(Packet in, OutputStream out) throws IOException {
		while (true) {
			int length = in.u16();
			int command = in.u16();
			byte[] body = in.bytes(length - 4);
			if (base64) {
				body = Base64.getMimeDecoder().decode(body);
			}
			Packet p = new Packet(new ByteArrayInputStream(body));
			synchronized (this) {
				if (command == AU_CS_APP_AUTH_V8) {
					String phone = p.text(64);
					p.text(16);
					String version = p.text(10);
					int gid = p.i32();
					int ack = gid > 0 ? 1 : -1;
					for (int i = 0; i < blocked.size(); i++) {
						if (blocked.get(i)[0].equals(version)) {
							ack = -50 - i;
						}
					}
					answer(out, command + 1, (byte) ack, (byte) (ack > 0 && asked.add(phone) ? 0 : 1));
				} else if (command == AU_CS_SMS_AGREE) {
					String phone = p.text(12);
					agreed.add(phone);
					answer(out, command + 1, (byte) 1);
				} else if (command == AU_CS_GET_EXCEPTION_MESSAGE) {
					int n = -50 - p.s8();
					if (n >= 0 && n < blocked.size()) {
						byte[] text = blocked.get(n)[2].getBytes(StandardCharsets.UTF_8);
						// ProfileSender reads the text as 504 bytes from the packet start, trimmed
						byte[] rest = Arrays.copyOf(new byte[] { 1, (byte) Integer.parseInt(blocked.get(n)[1]) },
								Math.max(502, text.length + 2));
						System.arraycopy(text, 0, rest, 2, text.length);
						answer(out, command + 1, rest);
					} else {
						answer(out, command + 1, (byte) 0);
					}
				}
			}
		}
	}

	private static void answer(OutputStream out, int command, byte... rest) throws IOException {
		out.write(ByteBuffer.allocate(rest.length + 4).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) (rest.length + 4)).putShort((short) command).put(rest).array());
		out.flush();
	}

	/** Little-endian reads, shared with PushServer. */
	static class Packet {
		private final DataInputStream in;

		Packet(InputStream in) {
			this.in = new DataInputStream(in);
		}

		int s8() throws IOException {
			return in.readByte();
		}

		int u16() throws IOException {
			return in.readUnsignedByte() | in.readUnsignedByte() << 8;
		}

		int i32() throws IOException {
			return u16() | u16() << 16;
		}

		byte[] bytes(int count) throws IOException {
			byte[] b = new byte[count];
			in.readFully(b);
			return b;
		}

		String text(int count) throws IOException {
			return new String(bytes(count), StandardCharsets.UTF_8).trim();
		}
	}
}
