package ralrarex.android.geom;

public final class Geometry {

	private Geometry() {
	}

	/**
	 * True when the rectangles (x, y, w, h) overlap.
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * True when the point (px, py) lies in the rectangle (x, y, w, h).
	 */
	public static boolean contains(int x, int y, int w, int h, int px, int py) {
		return x <= px && px < x + w && y <= py && py < y + h;
	}
}
