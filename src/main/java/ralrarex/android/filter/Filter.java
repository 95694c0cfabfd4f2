package ralrarex.android.filter;

/**
 * A drawing filter handed to Engine.drawBackground: a mode, its strength and an alpha (0..255).
 */
public final class Filter {
	public int mode;
	public int strength;
	public int alpha = 255;

	private Filter(int mode, int strength) {
		this.mode = mode;
		this.strength = strength;
	}

	public static Filter create(int mode, int strength) {
		return new Filter(mode, strength);
	}

	/**
	 * A numbered preset filter: mode 0 with the preset id as its strength.
	 */
	public static Filter preset(int id) {
		return new Filter(0, id);
	}

	public Filter withAlpha(int alpha) {
		this.alpha = alpha;
		return this;
	}
}
