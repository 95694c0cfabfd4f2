package ralrarex.android.scene;

/**
 * A surface that effects are drawn on: its zoom in percent and the screen offset of its origin.
 */
public interface Layer {
	float getScale();

	float getOffsetX();

	float getOffsetY();
}
