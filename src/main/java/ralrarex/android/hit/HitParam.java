package ralrarex.android.hit;

/**
 * Options of a touch area: flags, the code sent when it is hit (target), extra margins around it,
 * a style, a list grid {columns, rows, code base} and an explicit hit rectangle.
 */
public final class HitParam {
	public int flags;
	public int target = -1;
	public int style;
	public int[] margins = new int[4];
	public int[] grid;
	public int[] rect;

	public static HitParam create() {
		return new HitParam();
	}

	public static HitParam of(int flags) {
		HitParam p = new HitParam();
		p.flags = flags;
		return p;
	}

	public static HitParam of(int flags, int style) {
		HitParam p = of(flags);
		p.style = style;
		return p;
	}

	public static HitParam of(int[] grid) {
		HitParam p = new HitParam();
		p.grid = grid;
		return p;
	}

	public static HitParam of(int x, int y, int w, int h, int flags, int style) {
		HitParam p = of(flags, style);
		p.rect = new int[] { x, y, w, h };
		return p;
	}

	public HitParam withTarget(int target) {
		this.target = target;
		return this;
	}

	public HitParam withMargins(int left, int top, int right, int bottom) {
		this.margins = new int[] { left, top, right, bottom };
		return this;
	}

	public HitParam withStyle(int style) {
		this.style = style;
		return this;
	}
}
