package ralrarex.android.sound;

/**
 * A sound channel. The game plays no sound: play and stop only track whether it would be playing.
 */
public final class SoundEffect {
	public boolean playing;
	/** 0 (silent) to 5: the volume setting of page 8 */
	public int volume;

	public void play() {
		this.playing = this.volume > 0;
	}

	public void stop() {
		this.playing = false;
	}
}
