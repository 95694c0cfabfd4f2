/*
 * Reads and writes big-endian primitives and modified-UTF-8 strings on plain InputStream and
 * OutputStream, producing the same bytes as DataOutputStream, so data made by either side reads
 * back with the other. Every multi-byte read goes through readByte, which turns end of stream into
 * EOFException.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian reads and writes on plain streams, in the byte order of DataInput/DataOutput.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Reads the stream to its end.
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Stops at the first read that returns no bytes. The stream is left open for the caller to
		// close.
		while ((n = is.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static int readByte(InputStream is) throws IOException {
		int b = is.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	public static int readShort(InputStream is) throws IOException {
		// The cast to short sign-extends, so the bytes 0xFF 0xFE give -2 rather than 65534.
		return (short) ((readByte(is) << 8) | readByte(is));
	}

	public static int readInt(InputStream is) throws IOException {
		return (readByte(is) << 24) | (readByte(is) << 16) | (readByte(is) << 8) | readByte(is);
	}

	public static long readLong(InputStream is) throws IOException {
		// The low half is masked to 32 bits, because a negative low int would otherwise
		// sign-extend and set every high bit.
		return ((long) readInt(is) << 32) | (readInt(is) & 0xFFFFFFFFL);
	}

	public static String readString(InputStream is) throws IOException {
		return new DataInputStream(is).readUTF();
	}

	public static void writeShort(OutputStream os, short v) throws IOException {
		os.write((v >> 8) & 0xFF);
		os.write(v & 0xFF);
	}

	public static void writeInt(OutputStream os, int v) throws IOException {
		os.write((v >>> 24) & 0xFF);
		os.write((v >>> 16) & 0xFF);
		os.write((v >>> 8) & 0xFF);
		os.write(v & 0xFF);
	}

	public static void writeLong(OutputStream os, long v) throws IOException {
		writeInt(os, (int) (v >>> 32));
		writeInt(os, (int) v);
	}

	public static void writeString(OutputStream os, String s) throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		dos.writeUTF(s == null ? "" : s);
		dos.flush();
	}
}
