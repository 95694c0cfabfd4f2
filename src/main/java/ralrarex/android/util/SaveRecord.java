package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One save record: int values, texts (names), an int table and long amounts (funds). write()
 * stores each array with its length, and read() fills as much of each array as both sides hold,
 * so a record written with other sizes still loads.
 */
public final class SaveRecord {
	public int[] values;
	public String[] names;
	public int[][] tables;
	public long[] funds;

	public SaveRecord(int valueCount, int nameCount, int tableRows, int tableCols, int fundCount) {
		this.values = new int[valueCount];
		this.names = new String[nameCount];
		for (int i = 0; i < nameCount; i++) {
			this.names[i] = "";
		}
		this.tables = new int[tableRows][tableCols];
		this.funds = new long[fundCount];
	}

	public void read(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int v = in.readInt();
			if (i < this.values.length) {
				this.values[i] = v;
			}
		}
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			String s = in.readUTF();
			if (i < this.names.length) {
				this.names[i] = s;
			}
		}
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			int cols = in.readInt();
			for (int k = 0; k < cols; k++) {
				int v = in.readInt();
				if (i < this.tables.length && k < this.tables[i].length) {
					this.tables[i][k] = v;
				}
			}
		}
		n = in.readInt();
		for (int i = 0; i < n; i++) {
			long v = in.readLong();
			if (i < this.funds.length) {
				this.funds[i] = v;
			}
		}
	}

	public byte[] write() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(this.values.length);
		for (int i = 0; i < this.values.length; i++) {
			out.writeInt(this.values[i]);
		}
		out.writeInt(this.names.length);
		for (int i = 0; i < this.names.length; i++) {
			out.writeUTF(this.names[i] == null ? "" : this.names[i]);
		}
		out.writeInt(this.tables.length);
		for (int i = 0; i < this.tables.length; i++) {
			out.writeInt(this.tables[i].length);
			for (int k = 0; k < this.tables[i].length; k++) {
				out.writeInt(this.tables[i][k]);
			}
		}
		out.writeInt(this.funds.length);
		for (int i = 0; i < this.funds.length; i++) {
			out.writeLong(this.funds[i]);
		}
		out.flush();
		return bytes.toByteArray();
	}
}
