package ralrarex.android.anim;

public final class Tween {

	private Tween() {
	}

	/**
	 * The value between from and to at step t of duration steps (t is clamped to 0..duration).
	 * ease bends the curve: 0 is linear, positive values start fast and slow down (100 = quadratic
	 * ease-out), negative values start slowly (-100 = quadratic ease-in).
	 */
	public static int interpolate(int from, int to, int duration, int t, int ease) {
		if (duration <= 0 || t >= duration) {
			return to;
		}
		if (t <= 0) {
			return from;
		}
		long p = (long) t * 1000 / duration;
		p = p + ease * p * (1000 - p) / 100000;
		return (int) (from + (to - from) * p / 1000);
	}
}
