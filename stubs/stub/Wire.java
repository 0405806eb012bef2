// Stand-in for the game server's side of the client's wire format (framing and nibble encoding).
// Written from the client's side of the wire only (Session.java's framing and encoding).
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Framing of the client's socket protocol. A client message is the encoded text followed by the
 * raw bytes "\1"; a reply is its body length in ASCII decimal followed by the encoded body.
 */
public final class Wire {

	/** High nibble for chars below 0x80, indexed by c >> 4 (as the client's encode). */
	private static final int[] ENCODE = {0xA0, 0xA0, 0xA0, 0xB0, 0xC0, 0xD0, 0xE0, 0x10};

	private Wire() {}

	/** Encodes text as the client does: ASCII one byte each, other chars two raw bytes. */
	public static byte[] encode(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x80) {
				out.write((c & 0x0F) | ENCODE[c >> 4]);
			} else {
				out.write(c >> 8);
				out.write(c & 0xFF);
			}
		}
		return out.toByteArray();
	}

	/** Decodes bytes as the client does (high nibble 1 or A-E: one byte, else two). */
	public static String decode(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xFF;
			if (isSingle(b))
				sb.append(single(b));
			else if (i + 1 < data.length)
				sb.append((char) (b << 8 | data[++i] & 0xFF));
			else
				sb.append((char) b);
		}
		return sb.toString();
	}

	private static boolean isSingle(int b) {
		int h = b >> 4;
		return h == 1 || (h >= 10 && h <= 14);
	}

	private static char single(int b) {
		int h = b >> 4;
		return (char) ((b & 0x0F) | (h == 1 ? 0x70 : (h - 8) << 4));
	}

	/**
	 * Reads one client message and returns its text (ending in '~'), or null at end of stream.
	 * A raw "PartCONNECT ...\n" line or a raw "CONNECT ...\r\n\r\n" before a message is skipped.
	 */
	public static String readMessage(InputStream in) throws IOException {
		int b = in.read();
		while (b == 'P' || b == 'C') {
			String end = b == 'P' ? "\n" : "\r\n\r\n";
			StringBuilder header = new StringBuilder();
			while (b >= 0 && !header.toString().endsWith(end)) {
				header.append((char) b);
				b = in.read();
			}
			if (b < 0)
				return null;
		}
		StringBuilder sb = new StringBuilder();
		while (b >= 0) {
			if (isSingle(b)) {
				sb.append(single(b));
			} else {
				int b2 = in.read();
				if (b2 < 0)
					return null;
				char c = (char) (b << 8 | b2);
				// "\1" (5C 31) ends a message; every client message ends with '~' before it.
				if (c == 0x5C31 && sb.length() > 0 && sb.charAt(sb.length() - 1) == '~')
					return sb.toString();
				sb.append(c);
			}
			b = in.read();
		}
		return null;
	}

	/** Writes one reply: the decimal length of the encoded body, then the body. */
	public static void writeReply(OutputStream out, String text) throws IOException {
		byte[] body = encode(text);
		out.write(String.valueOf(body.length).getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	/** Writes one client message as the client does: the encoded text, then "\1". */
	public static void writeMessage(OutputStream out, String text) throws IOException {
		out.write(encode(text));
		out.write('\\');
		out.write('1');
		out.flush();
	}

	/** Reads one reply as the client does (no embedded resources) and returns its text. */
	public static String readReply(InputStream in) throws IOException {
		StringBuilder len = new StringBuilder();
		int b = in.read();
		while (b >= '0' && b <= '9') {
			len.append((char) b);
			b = in.read();
		}
		if (b < 0 || len.length() == 0)
			return null;
		byte[] body = new byte[Integer.parseInt(len.toString())];
		body[0] = (byte) b;
		for (int i = 1; i < body.length; i++) {
			int r = in.read();
			if (r < 0)
				return null;
			body[i] = (byte) r;
		}
		return decode(body);
	}
}
