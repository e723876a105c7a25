// Stand-in for the publisher's push (C2DM registration) server: answers ProfileSender's
// CS_REGISTER_AD on loopback.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * CS_REGISTER_AD is [0xFF][u16 length][0x00][u16 command][u16 2] and then strings, each a u16
 * length and its bytes (phone, device id, MAC, registration id, model, OS version, app version),
 * game id and sale code (i32), the locale string and the carrier (u16). Its length field is not
 * the packet's length, so the packet is read field by field. The answer is SC_REGISTER_AD
 * [u16 command][u16 ack], ack 1 when it carries a registration id, else -1; then the connection
 * is closed. Point ProfileSender here with -Drentevo.push.host=127.0.0.1 -Drentevo.push.port=port().
 */
public class PushServer extends AuthServer {

	private static final int CS_REGISTER_AD = 7004;

	private final List<String> registrations = new ArrayList<>();

	private PushServer() throws IOException {
		super(false);
	}

	public static PushServer start() throws IOException {
		PushServer s = new PushServer();
		s.listen();
		return s;
	}

	/** The registration ids received, in order. */
	public synchronized List<String> registrations() {
		return new ArrayList<>(registrations);
	}

	@Override
	protected void serve(Packet in, OutputStream out) throws IOException {
		in.bytes(4);
		int command = in.u16();
		in.u16();
		if (command != CS_REGISTER_AD) {
			return;
		}
		String[] text = new String[7];
		for (int i = 0; i < text.length; i++) {
			text[i] = in.text(in.u16());
		}
		// game id, sale code, locale, carrier: read to the end, so closing does not reset the answer
		in.bytes(8);
		in.text(in.u16());
		in.u16();
		String regId = text[3];
		int ack = regId.isEmpty() ? -1 : 1;
		if (ack > 0) {
			synchronized (this) {
				registrations.add(regId);
			}
		}
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) (command + 1)).putShort((short) ack).array());
		out.flush();
	}
}
