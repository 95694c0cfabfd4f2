package ralrarex.android.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import ralrarex.android.util.Archive;

/**
 * A set of sprites and the pictures they are cut from, read from an Archive that holds one or
 * more plain-text descriptors (.inf) and PNG files.
 *
 * Descriptor lines (blank lines and lines starting with # are skipped):
 *   i NAME.png                       the next picture (numbered 0, 1, ... in the order given)
 *   s [REPEAT]                       a new sprite (numbered in order; REPEAT -1 plays for ever)
 *   f [TICKS [IMG SX SY W H DX DY [FLAGS]]]  a new frame of the current sprite, shown TICKS
 *                                    ticks (1), optionally with its first part on the same line
 *   p IMG SX SY W H DX DY [FLAGS]    a part of the current frame: region (SX,SY,W,H) of picture
 *                                    IMG drawn at (DX,DY); FLAGS 1 mirrors, 2 flips; IMG -99 = gap
 *   r IMG SX SY W H DX DY [FLAGS]    a one-frame sprite of one part (short for s, f, p)
 *   c COUNT                          COUNT more copies of the last sprite
 * Picture numbers count within each descriptor; several descriptors of one set follow each other.
 */
public class SpriteSet {
	public Sprite[] animations = new Sprite[0];
	public Image[] palette = new Image[0];
	private final String[] names;

	public SpriteSet() {
		this("set.inf", null, null, null, null, null, null);
	}

	/**
	 * The names of the descriptors to read; null or "" are skipped.
	 */
	public SpriteSet(String a, String b, String c, String d, String e, String f, String g) {
		this.names = new String[] { a, b, c, d, e, f, g };
	}

	public void load(byte[] data) throws IOException {
		Archive archive = new Archive(data);
		try {
			loadFrom(archive);
		} finally {
			archive.close();
		}
	}

	public void loadFrom(Archive archive) throws IOException {
		Vector images = new Vector();
		Vector sprites = new Vector();
		Hashtable decoded = new Hashtable();
		for (int i = 0; i < this.names.length; i++) {
			if (this.names[i] != null && this.names[i].length() > 0) {
				readDescriptor(archive, this.names[i], images, sprites, decoded);
			}
		}
		this.palette = new Image[images.size()];
		images.copyInto(this.palette);
		this.animations = new Sprite[sprites.size()];
		sprites.copyInto(this.animations);
		for (int i = 0; i < this.animations.length; i++) {
			this.animations[i].setImages(this.palette);
		}
	}

	private static void readDescriptor(Archive archive, String name, Vector images, Vector sprites, Hashtable decoded)
			throws IOException {
		String text = new String(readAll(archive.open(name)), "UTF-8");
		int base = images.size();
		Vector frames = null;
		Vector parts = null;
		Vector durations = null;
		int repeat = -1;
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			String[] w = line.split("\\s+");
			char key = w[0].charAt(0);
			if (key == 'i') {
				Image img = (Image) decoded.get(w[1]);
				if (img == null) {
					img = Image.decode(readAll(archive.open(w[1])));
					decoded.put(w[1], img);
				}
				images.addElement(img);
			} else if (key == 's' || key == 'r' || key == 'c') {
				if (frames != null) {
					sprites.addElement(makeSprite(frames, durations, repeat));
				}
				frames = null;
				if (key == 'c') {
					Sprite last = (Sprite) sprites.lastElement();
					for (int n = Integer.parseInt(w[1]); n > 0; n--) {
						sprites.addElement(copyOf(last));
					}
					continue;
				}
				frames = new Vector();
				durations = new Vector();
				repeat = (key == 's' && w.length > 1) ? Integer.parseInt(w[1]) : -1;
				if (key == 'r') {
					parts = new Vector();
					frames.addElement(parts);
					durations.addElement(Integer.valueOf(1));
					parts.addElement(part(w, base));
				}
			} else if (key == 'f') {
				parts = new Vector();
				frames.addElement(parts);
				durations.addElement(Integer.valueOf((w.length > 1) ? Integer.parseInt(w[1]) : 1));
				if (w.length > 2) {
					String[] p = new String[w.length - 1];
					System.arraycopy(w, 1, p, 0, p.length);
					parts.addElement(part(p, base));
				}
			} else if (key == 'p') {
				parts.addElement(part(w, base));
			} else {
				throw new IOException(name + ": " + line);
			}
		}
		if (frames != null) {
			sprites.addElement(makeSprite(frames, durations, repeat));
		}
	}

	private static int[] part(String[] w, int base) {
		int img = Integer.parseInt(w[1]);
		return new int[] { (w.length > 8) ? Integer.parseInt(w[8]) : 0, (img < 0) ? img : img + base,
				Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]),
				Integer.parseInt(w[6]), Integer.parseInt(w[7]) };
	}

	private static Sprite makeSprite(Vector frames, Vector durations, int repeat) {
		int[][][] f = new int[frames.size()][][];
		int[] d = new int[frames.size()];
		for (int i = 0; i < f.length; i++) {
			Vector parts = (Vector) frames.elementAt(i);
			f[i] = new int[parts.size()][];
			parts.copyInto(f[i]);
			d[i] = Math.max(1, ((Integer) durations.elementAt(i)).intValue());
		}
		return new Sprite(f, d, repeat, null);
	}

	private static Sprite copyOf(Sprite s) {
		int[][][] f = new int[s.getFrameCount()][][];
		int[] d = new int[f.length];
		for (int i = 0; i < f.length; i++) {
			f[i] = s.getParts(i);
			d[i] = 1;
		}
		return new Sprite(f, d, -1, null);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public void draw(Graphics g, float x, float y, int sprite) {
		this.animations[sprite].draw(g, x, y, this.palette);
	}

	public void draw(Graphics g, float x, float y, int sprite, int frame) {
		this.animations[sprite].draw(g, x, y, this.palette, frame);
	}

	public void dispose() {
		for (int i = 0; i < this.palette.length; i++) {
			if (this.palette[i] != null) {
				this.palette[i].release();
			}
		}
		this.palette = new Image[0];
		this.animations = new Sprite[0];
	}
}
