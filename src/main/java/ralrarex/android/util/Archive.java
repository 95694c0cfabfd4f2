package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A plain container of named files. Each entry is a UTF name (DataOutput.writeUTF), an int length
 * and that many bytes; the entries follow one another to the end of the data.
 */
public final class Archive {
	private String[] names;
	private byte[][] contents;

	public Archive(byte[] data) throws IOException {
		Vector nameList = new Vector();
		Vector dataList = new Vector();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		while (in.available() > 0) {
			String name = in.readUTF();
			int length = in.readInt();
			if (length < 0 || length > in.available()) {
				throw new EOFException(name);
			}
			byte[] bytes = new byte[length];
			in.readFully(bytes);
			nameList.addElement(name);
			dataList.addElement(bytes);
		}
		this.names = new String[nameList.size()];
		this.contents = new byte[nameList.size()][];
		for (int i = 0; i < this.names.length; i++) {
			this.names[i] = (String) nameList.elementAt(i);
			this.contents[i] = (byte[]) dataList.elementAt(i);
		}
	}

	/**
	 * Opens an entry; a name that is not in the archive throws FileNotFoundException.
	 */
	public InputStream open(String name) throws IOException {
		for (int i = 0; i < this.names.length; i++) {
			if (this.names[i].equals(name)) {
				return new ByteArrayInputStream(this.contents[i]);
			}
		}
		throw new FileNotFoundException(name);
	}

	public void close() {
		this.names = new String[0];
		this.contents = new byte[0][];
	}

	/**
	 * Packs the files in the same layout the constructor reads.
	 */
	public static byte[] pack(String[] names, byte[][] data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < names.length; i++) {
			out.writeUTF(names[i]);
			out.writeInt(data[i].length);
			out.write(data[i]);
		}
		out.flush();
		return bytes.toByteArray();
	}
}
