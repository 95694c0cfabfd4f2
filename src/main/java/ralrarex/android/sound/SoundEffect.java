package ralrarex.android.sound;

/**
 * A sound channel. The game plays no sound: play and stop only track whether it would be playing.
 */
public final class SoundEffect {
	public boolean playing;

	public void play() {
		this.playing = true;
	}

	public void stop() {
		this.playing = false;
	}
}
