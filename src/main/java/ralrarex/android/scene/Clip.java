package ralrarex.android.scene;

/**
 * A timed piece of animation: how long it plays, in milliseconds.
 */
public class Clip {
	private final long duration;

	public Clip(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return this.duration;
	}
}
