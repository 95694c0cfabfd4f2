package ralrarex.android.ui;

/**
 * One sprite of a SpriteSet: a list of frames, each frame a list of parts. A part is
 * {flags, image, sx, sy, w, h, dx, dy}: the region (sx,sy,w,h) of image number `image` drawn at
 * (x+dx, y+dy); flags bit 1 mirrors it left-right, bit 2 upside down; image -99 marks a gap.
 * The sprite also plays as an animation: tick() steps through the frames by their durations,
 * repeating as setRepeat says (-1 for ever).
 */
public final class Sprite {
	private static boolean batch;
	private static boolean effect;

	private final int[][][] frames;
	private final int[] durations;
	private final int defaultRepeat;
	private Image[] images;

	private int current;
	private int elapsed;
	private int repeat;
	private int played;

	Sprite(int[][][] frames, int[] durations, int repeat, Image[] images) {
		this.frames = frames;
		this.durations = durations;
		this.defaultRepeat = repeat;
		this.repeat = repeat;
		this.images = images;
	}

	void setImages(Image[] images) {
		this.images = images;
	}

	/** The pictures of the set this sprite came from (its parts' image numbers index them). */
	public Image[] getImages() {
		return this.images;
	}

	//---------------------------------------------------------
	// drawing state shared by all sprites
	//---------------------------------------------------------
	/** Clears the batch and effect states (a new drawing pass begins). */
	public static void resetFrame() {
		batch = false;
		effect = false;
	}

	/** Between beginBatch and endBatch parts outside the clip are skipped. */
	public static void beginBatch() {
		batch = true;
	}

	public static void endBatch() {
		batch = false;
	}

	/** Between beginEffect and endEffect parts are drawn smoothed (effects are scaled). */
	public static void beginEffect() {
		effect = true;
	}

	public static void endEffect() {
		effect = false;
	}

	//---------------------------------------------------------
	// frames
	//---------------------------------------------------------
	public int getFrameCount() {
		return this.frames.length;
	}

	private int index(int frame) {
		int n = this.frames.length;
		if (n == 0) {
			return -1;
		}
		frame %= n;
		return (frame < 0) ? frame + n : frame;
	}

	public int[][] getParts(int frame) {
		int i = index(frame);
		return (i < 0) ? new int[0][] : this.frames[i];
	}

	public int[] getPart(int frame, int part) {
		int[][] parts = getParts(frame);
		if (part < 0 || part >= parts.length) {
			return new int[8];
		}
		return parts[part];
	}

	/**
	 * The rectangle {x, y, w, h} that the parts of the frame cover, relative to the drawing point.
	 */
	public int[] getBounds(int frame) {
		int[][] parts = getParts(frame);
		int left = 0, top = 0, right = 0, bottom = 0;
		boolean any = false;
		for (int i = 0; i < parts.length; i++) {
			int[] p = parts[i];
			if (p[1] < 0) {
				continue;
			}
			if (!any || p[6] < left) {
				left = p[6];
			}
			if (!any || p[7] < top) {
				top = p[7];
			}
			if (!any || p[6] + p[4] > right) {
				right = p[6] + p[4];
			}
			if (!any || p[7] + p[5] > bottom) {
				bottom = p[7] + p[5];
			}
			any = true;
		}
		return new int[] { left, top, right - left, bottom - top };
	}

	public int[] getBounds() {
		return getBounds(0);
	}

	//---------------------------------------------------------
	// animation
	//---------------------------------------------------------
	public void tick() {
		int n = this.frames.length;
		if (n == 0) {
			return;
		}
		this.elapsed++;
		if (this.elapsed < this.durations[this.current]) {
			return;
		}
		this.elapsed = 0;
		if (this.current + 1 < n) {
			this.current++;
		} else if (this.repeat < 0 || this.played < this.repeat) {
			this.played++;
			this.current = 0;
		}
	}

	public void setFrame(int frame) {
		int i = index(frame);
		this.current = (i < 0) ? 0 : i;
		this.elapsed = 0;
		this.played = 0;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
		this.played = 0;
	}

	//---------------------------------------------------------
	// drawing
	//---------------------------------------------------------
	public void draw(Graphics g, float x, float y, Image[] images) {
		draw(g, x, y, images, this.current);
	}

	public void draw(Graphics g, float x, float y, Image[] images, int frame) {
		int[][] parts = getParts(frame);
		for (int i = 0; i < parts.length; i++) {
			drawPart(g, x, y, images, parts[i]);
		}
	}

	/**
	 * Draws only part `variant` of the frame (a frame may hold alternative pictures).
	 */
	public void drawVariant(Graphics g, int x, int y, Image[] images, int frame, int variant) {
		int[][] parts = getParts(frame);
		if (parts.length > 0) {
			drawPart(g, x, y, images, parts[((variant % parts.length) + parts.length) % parts.length]);
		}
	}

	/**
	 * Draws the frame with the pictures of the set this sprite came from.
	 */
	public void draw(Graphics g, float x, float y, int frame) {
		draw(g, x, y, this.images, frame);
	}

	private static void drawPart(Graphics g, float x, float y, Image[] images, int[] p) {
		int img = p[1];
		if (images == null || img < 0 || img >= images.length || images[img] == null) {
			return;
		}
		float px = x + p[6];
		float py = y + p[7];
		if (batch && g.isOutside(px, py, p[4], p[5])) {
			return;
		}
		boolean filtering = g.isFiltering();
		if (effect) {
			g.setFiltering(true);
		}
		g.drawImage(images[img], px, py, p[2], p[3], p[4], p[5], p[0]);
		if (effect) {
			g.setFiltering(filtering);
		}
	}
}
