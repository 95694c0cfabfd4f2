package ralrarex.android.input;

/**
 * A command raised by a touch area or a soft key: type of the area, its code and the touch point.
 */
public final class Command {
	public int type;
	public int code;
	public int x;
	public int y;

	public Command(int type, int code, int x, int y) {
		this.type = type;
		this.code = code;
		this.x = x;
		this.y = y;
	}
}
