package ralrarex.android.input;

/**
 * Where a touch event came from: kind = the type of the touch area the pointer went down in (17 when
 * none), pointer = the pointer id.
 */
public final class TouchSource {
	public int kind;
	public int pointer;

	public TouchSource(int kind, int pointer) {
		this.kind = kind;
		this.pointer = pointer;
	}
}
