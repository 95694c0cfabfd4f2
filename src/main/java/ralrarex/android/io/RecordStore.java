package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.StreamUtil;

/**
 * Two record stores. Store 1 is the game data shipped on the class path: record n is the folder
 * store1/&lt;n&gt;/, whose index.txt lists its files, returned packed as an Archive. Store 0 is
 * the save data: record n is the file rs0_&lt;n&gt;.bin in the app's files directory, so it is
 * kept across starts.
 */
public final class RecordStore {
	private static RecordStore current;

	private final int store;
	private InputStream reader;

	private RecordStore(int store) {
		this.store = store;
	}

	/**
	 * Opens a store and makes it the current one.
	 */
	public static RecordStore open(int store) {
		close();
		current = new RecordStore(store);
		return current;
	}

	/**
	 * Closes the current store.
	 */
	public static void close() {
		if (current != null && current.reader != null) {
			try {
				current.reader.close();
			} catch (IOException e) {
				// nothing to release
			}
		}
		current = null;
	}

	/**
	 * Forgets the open store and its read position; the stored records stay.
	 */
	public static void reset() {
		close();
	}

	public static byte[] readRecord(int store, int record) throws IOException {
		if (store == 1) {
			return AssetLoader.packFolder("store1/" + record);
		}
		InputStream is = new FileInputStream(recordFile(store, record));
		try {
			return StreamUtil.readAll(is);
		} finally {
			is.close();
		}
	}

	/**
	 * Writes a save record of store 0 (store 1 is read-only).
	 */
	public static void writeRecord(int store, int record, byte[] data) throws IOException {
		if (store == 1) {
			throw new IOException("store 1 is read-only");
		}
		FileOutputStream os = new FileOutputStream(recordFile(store, record));
		try {
			os.write(data);
		} finally {
			os.close();
		}
	}

	public static boolean hasRecord(int store, int record) {
		return store == 1 ? AssetLoader.hasFolder("store1/" + record) : recordFile(store, record).exists();
	}

	public static void deleteRecord(int store, int record) {
		if (store != 1) {
			recordFile(store, record).delete();
		}
	}

	private static File recordFile(int store, int record) {
		return new File(IApplication.getInstance().getFilesDir(), "rs" + store + "_" + record + ".bin");
	}

	public byte[] readBytes(int record) throws IOException {
		return readRecord(this.store, record);
	}

	/**
	 * Reads the next int of record 0 of this store; 0 when the record is missing or read to its
	 * end.
	 */
	public int readInt() throws IOException {
		if (this.reader == null) {
			try {
				this.reader = new ByteArrayInputStream(readRecord(this.store, 0));
			} catch (FileNotFoundException e) {
				this.reader = new ByteArrayInputStream(new byte[0]);
			}
		}
		if (this.reader.available() < 4) {
			return 0;
		}
		return StreamUtil.readInt(this.reader);
	}
}
