/*
 * Serializes a fixed set of arrays with DataOutputStream and reads them back with DataInputStream,
 * in the order values, names, table cells row by row, then funds. No counts are stored, so the
 * constructor's sizes alone fix the layout, and read only restores the fields correctly from bytes
 * that write produced on a record of identical sizes.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One save record: int values, texts (names), an int table and long amounts (funds), written and
 * read in that order by records of the same sizes.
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

	/**
	 * Fills the existing arrays in place without resizing them. Data shorter than the layout ends
	 * in EOFException with the earlier fields already overwritten, and trailing bytes are ignored.
	 */
	public void read(byte[] data) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		for (int i = 0; i < this.values.length; i++) {
			this.values[i] = in.readInt();
		}
		for (int i = 0; i < this.names.length; i++) {
			this.names[i] = in.readUTF();
		}
		for (int i = 0; i < this.tables.length; i++) {
			for (int k = 0; k < this.tables[i].length; k++) {
				this.tables[i][k] = in.readInt();
			}
		}
		for (int i = 0; i < this.funds.length; i++) {
			this.funds[i] = in.readLong();
		}
	}

	public byte[] write() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < this.values.length; i++) {
			out.writeInt(this.values[i]);
		}
		for (int i = 0; i < this.names.length; i++) {
			// A null name is written as "", because writeUTF would throw on null.
			out.writeUTF(this.names[i] == null ? "" : this.names[i]);
		}
		for (int i = 0; i < this.tables.length; i++) {
			for (int k = 0; k < this.tables[i].length; k++) {
				out.writeInt(this.tables[i][k]);
			}
		}
		for (int i = 0; i < this.funds.length; i++) {
			out.writeLong(this.funds[i]);
		}
		out.flush();
		return bytes.toByteArray();
	}
}
