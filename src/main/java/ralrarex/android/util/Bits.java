package ralrarex.android.util;

public final class Bits {

	private Bits() {
	}

	/**
	 * True when any bit of mask is set in value.
	 */
	public static boolean has(long value, long mask) {
		return (value & mask) != 0;
	}
}
