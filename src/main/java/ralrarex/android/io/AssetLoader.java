package ralrarex.android.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.util.Archive;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * Loads a folder of the class-path resources packed as an Archive. The folder's index.txt lists
 * its files, one name per line.
 */
public final class AssetLoader {
	private static final String[] cacheNames = new String[8];
	private static final byte[][] cacheData = new byte[8][];

	private AssetLoader() {
	}

	/**
	 * Loads assets/&lt;name&gt;/. Cache slot (0..7) keeps the packed bytes when cache is set, so a
	 * second load of the same name reads nothing.
	 */
	public static byte[] load(int slot, boolean cache, String name) throws IOException {
		if (cache && name.equals(cacheNames[slot])) {
			return cacheData[slot];
		}
		byte[] data = packFolder("assets/" + name);
		if (cache) {
			cacheNames[slot] = name;
			cacheData[slot] = data;
		}
		return data;
	}

	static boolean hasFolder(String folder) {
		InputStream is = AssetLoader.class.getClassLoader().getResourceAsStream(folder + "/index.txt");
		if (is == null) {
			return false;
		}
		try {
			is.close();
		} catch (IOException e) {
			// only checked for presence
		}
		return true;
	}

	static byte[] packFolder(String folder) throws IOException {
		String[] names = StringUtil.split(new String(readResource(folder + "/index.txt"), "UTF-8"),
				"\n", true, true, false);
		byte[][] data = new byte[names.length][];
		for (int i = 0; i < names.length; i++) {
			data[i] = readResource(folder + "/" + names[i]);
		}
		return Archive.pack(names, data);
	}

	private static byte[] readResource(String path) throws IOException {
		InputStream is = AssetLoader.class.getClassLoader().getResourceAsStream(path);
		if (is == null) {
			throw new FileNotFoundException(path);
		}
		try {
			return StreamUtil.readAll(is);
		} finally {
			is.close();
		}
	}
}
