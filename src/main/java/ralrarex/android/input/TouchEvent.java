package ralrarex.android.input;

/**
 * One input event for the screens. action: 0 down, 1 up, 5 tap, 6 end (after each up, or a
 * cancel), 8 move, 12 pinch, ...; x, y the point in game coordinates, dx, dy the move since the
 * last event, pinch the change of the pinch distance, command the touch-area command it hit (or
 * null).
 */
public final class TouchEvent {
	public int action;
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int pinch;
	public TouchSource source;
	public Command command;

	public TouchEvent(int action, int x, int y, TouchSource source) {
		this.action = action;
		this.x = x;
		this.y = y;
		this.source = source;
	}
}
