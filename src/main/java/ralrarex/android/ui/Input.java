package ralrarex.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.Vector;

import app.touch.TouchAreas;
import ralrarex.android.hit.HitParam;
import ralrarex.android.input.Command;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.input.TouchSource;

/**
 * The one input of the game: keys and soft keys as bit masks, touches turned into TouchEvents,
 * and the drawing surface the screens draw through.
 * The Activity feeds it (keyDown/keyUp, touchDown/touchMove/touchUp/touchCancel), calls update()
 * once a frame before the screen's update and hands the events of pollTouch() to the screen.
 */
public final class Input {
	public static final int SOFT1 = 0x1;
	public static final int SOFT2 = 0x2;
	public static final int SOFT3 = 0x4;
	public static final int POUND = 0x800;
	public static final int LEFT = 0x10000;
	public static final int UP = 0x20000;
	public static final int RIGHT = 0x40000;
	public static final int DOWN = 0x80000;
	public static final int SELECT = 0x100000;

	/** Touch kind of a point outside every touch area. */
	public static final int KIND_NONE = 17;
	private static final int MAX_POINTERS = 10;
	/** A touch that moves less than this many pixels is a tap. */
	private static final int TAP_SLOP = 8;
	/** Two taps on one area within this many milliseconds confirm an area of HitParam flag 16. */
	private static final int SECOND_TAP_MS = 1500;

	private static Input instance;

	// keys
	private int held;
	private int pending;
	private int pressed;
	private int repeated;
	private int heldFrames;
	private int repeatDelay = 10;
	private int repeatInterval = 4;

	// touches
	public int touchX;
	public int touchY;
	private final Vector events = new Vector();
	private final boolean[] down = new boolean[MAX_POINTERS];
	private final boolean[] moved = new boolean[MAX_POINTERS];
	private final int[] lastX = new int[MAX_POINTERS];
	private final int[] lastY = new int[MAX_POINTERS];
	private final int[] startX = new int[MAX_POINTERS];
	private final int[] startY = new int[MAX_POINTERS];
	private final TouchSource[] sources = new TouchSource[MAX_POINTERS];
	private final Command[] commands = new Command[MAX_POINTERS];
	private final int[] hitFlags = new int[MAX_POINTERS];
	private Command lastTap;
	private long lastTapTime;
	private boolean tapConfirms;
	private int pinchDistance = -1;
	private boolean pinched;

	// drawing surface
	private int width = 240;
	private int height = 240;
	private boolean filtering;

	private Input() {
	}

	public static synchronized Input getInstance() {
		if (instance == null) {
			instance = new Input();
		}
		return instance;
	}

	//---------------------------------------------------------
	// keys: fed by the Activity
	//---------------------------------------------------------
	/**
	 * The key mask of an Android key code, 0 for keys the game does not use.
	 */
	public static int maskOf(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return LEFT;
		case KeyEvent.KEYCODE_DPAD_UP:
			return UP;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return RIGHT;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return DOWN;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_SPACE:
			return SELECT;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_SOFT_LEFT:
			return SOFT1;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return SOFT2;
		case KeyEvent.KEYCODE_STAR:
			return SOFT3;
		case KeyEvent.KEYCODE_POUND:
			return POUND;
		default:
			return 0;
		}
	}

	public synchronized void keyDown(int keyCode) {
		int mask = maskOf(keyCode);
		this.pending |= mask & ~this.held;
		this.held |= mask;
	}

	public synchronized void keyUp(int keyCode) {
		this.held &= ~maskOf(keyCode);
	}

	/**
	 * Once a frame: the keys pressed since the last frame become this frame's presses, and a key
	 * held past the repeat delay repeats every repeat interval.
	 */
	public synchronized void update() {
		this.pressed = this.pending;
		this.pending = 0;
		if (this.held == 0 || this.pressed != 0) {
			this.heldFrames = 0;
		} else {
			this.heldFrames++;
		}
		this.repeated = this.pressed;
		if (this.heldFrames >= this.repeatDelay
				&& (this.heldFrames - this.repeatDelay) % Math.max(1, this.repeatInterval) == 0) {
			this.repeated |= this.held;
		}
	}

	public void setRepeatDelay(int frames) {
		this.repeatDelay = frames;
	}

	public void setRepeatInterval(int frames) {
		this.repeatInterval = frames;
	}

	//---------------------------------------------------------
	// keys: read by the screens
	//---------------------------------------------------------
	/** A key of the mask was pressed in this frame. */
	public boolean isPressed(int mask) {
		return (this.pressed & mask) != 0;
	}

	/** A key of the mask was pressed in this frame or repeats while held. */
	public boolean isRepeated(int mask) {
		return (this.repeated & mask) != 0;
	}

	/** A key of the mask is held down. */
	public boolean isKeyDown(int mask) {
		return ((this.held | this.pressed) & mask) != 0;
	}

	public int getKeyState() {
		return this.held | this.pressed;
	}

	/** Acts as if the keys of the mask were pressed in this frame. */
	public void setFlags(int mask) {
		this.pressed |= mask;
		this.repeated |= mask;
	}

	/** Forgets every key state: keys still held count again only when pressed anew. */
	public synchronized void clear() {
		this.held = 0;
		this.pending = 0;
		this.pressed = 0;
		this.repeated = 0;
		this.heldFrames = 0;
	}

	/** Forgets the keys and the touch events not yet handed out. */
	public static void flush() {
		Input in = getInstance();
		synchronized (in) {
			in.clear();
			in.events.removeAllElements();
		}
	}

	//---------------------------------------------------------
	// touches: fed by the Activity in game coordinates
	//---------------------------------------------------------
	public synchronized void touchDown(int pointer, int x, int y) {
		if (pointer < 0 || pointer >= MAX_POINTERS) {
			return;
		}
		Command hit = TouchAreas.hitTest(x, y);
		HitParam param = TouchAreas.paramAt(x, y);
		if (hit == null) {
			hit = new Command(KIND_NONE, 0, x, y);
		}
		this.hitFlags[pointer] = (param != null) ? param.flags : 0;
		this.down[pointer] = true;
		this.moved[pointer] = false;
		this.startX[pointer] = x;
		this.startY[pointer] = y;
		this.lastX[pointer] = x;
		this.lastY[pointer] = y;
		this.sources[pointer] = new TouchSource(hit.type, pointer);
		this.commands[pointer] = hit;
		this.touchX = x;
		this.touchY = y;
		if (countDown() == 2) {
			this.pinchDistance = distance();
			this.pinched = true;
		} else if (countDown() == 1) {
			this.pinched = false;
		}
		post(0, pointer, x, y, 0, 0);
	}

	public synchronized void touchMove(int pointer, int x, int y) {
		if (pointer < 0 || pointer >= MAX_POINTERS || !this.down[pointer]) {
			return;
		}
		int dx = x - this.lastX[pointer];
		int dy = y - this.lastY[pointer];
		if (dx == 0 && dy == 0) {
			return;
		}
		this.lastX[pointer] = x;
		this.lastY[pointer] = y;
		if (Math.abs(x - this.startX[pointer]) > TAP_SLOP || Math.abs(y - this.startY[pointer]) > TAP_SLOP) {
			this.moved[pointer] = true;
		}
		this.touchX = x;
		this.touchY = y;
		if (countDown() >= 2) {
			int d = distance();
			if (this.pinchDistance >= 0 && d != this.pinchDistance) {
				TouchEvent ev = post(12, pointer, x, y, dx, dy);
				ev.pinch = d - this.pinchDistance;
			}
			this.pinchDistance = d;
			return;
		}
		post(8, pointer, x, y, dx, dy);
	}

	public synchronized void touchUp(int pointer, int x, int y) {
		if (pointer < 0 || pointer >= MAX_POINTERS || !this.down[pointer]) {
			return;
		}
		this.touchX = x;
		this.touchY = y;
		post(1, pointer, x, y, 0, 0);
		if (!this.moved[pointer] && !this.pinched) {
			post(5, pointer, this.startX[pointer], this.startY[pointer], 0, 0);
			tapped(pointer);
		}
		// the touch ends (as after a cancel): a drag that began at the down ends here
		post(6, pointer, x, y, 0, 0);
		this.down[pointer] = false;
		if (countDown() < 2) {
			this.pinchDistance = -1;
		}
	}

	public synchronized void touchCancel() {
		for (int i = 0; i < MAX_POINTERS; i++) {
			if (this.down[i]) {
				post(6, i, this.lastX[i], this.lastY[i], 0, 0);
				this.down[i] = false;
			}
		}
		this.pinchDistance = -1;
		this.pinched = false;
	}

	/**
	 * Whether a tap outside every touch area confirms (the select key) when the screen has no
	 * button (area of type 2): true while a page is on top (the Board sets it each frame).
	 */
	public void setTapConfirms(boolean confirms) {
		this.tapConfirms = confirms;
	}

	/**
	 * A tap on a button (area type 2) or an area of HitParam flag 2 presses the select key; on an
	 * area of flag 16 the second tap on the same area does; outside all areas it does while taps
	 * confirm and there is no button; anywhere it does in touch mode 2.
	 */
	private void tapped(int pointer) {
		Command c = this.commands[pointer];
		long now = System.currentTimeMillis();
		boolean again = this.lastTap != null && this.lastTap.type == c.type && this.lastTap.code == c.code
				&& now - this.lastTapTime < SECOND_TAP_MS;
		boolean outside = c.type == KIND_NONE && this.tapConfirms && !TouchAreas.hasType(2);
		if (TouchAreas.getTouchMode() == 2 || c.type == 2 || (this.hitFlags[pointer] & 2) != 0 || ((this.hitFlags[pointer] & 16) != 0 && again) || outside) {
			this.pending |= SELECT;
			this.lastTap = null;
		} else {
			this.lastTap = c;
			this.lastTapTime = now;
		}
	}

	/** The next touch event for the screen, or null. */
	public synchronized TouchEvent pollTouch() {
		if (this.events.isEmpty()) {
			return null;
		}
		TouchEvent ev = (TouchEvent) this.events.elementAt(0);
		this.events.removeElementAt(0);
		return ev;
	}

	/** A finger that went down in a touch area of this kind (17: outside all) is still down. */
	public synchronized boolean isTouching(int kind) {
		for (int i = 0; i < MAX_POINTERS; i++) {
			if (this.down[i] && this.sources[i].kind == kind) {
				return true;
			}
		}
		return false;
	}

	private TouchEvent post(int action, int pointer, int x, int y, int dx, int dy) {
		TouchEvent ev = new TouchEvent(action, x, y, this.sources[pointer]);
		ev.dx = dx;
		ev.dy = dy;
		Command c = this.commands[pointer];
		ev.command = new Command(c.type, c.code, x, y);
		this.events.addElement(ev);
		return ev;
	}

	private int countDown() {
		int n = 0;
		for (int i = 0; i < MAX_POINTERS; i++) {
			if (this.down[i]) {
				n++;
			}
		}
		return n;
	}

	/** Distance between the first two fingers down. */
	private int distance() {
		int a = -1;
		int b = -1;
		for (int i = 0; i < MAX_POINTERS && b < 0; i++) {
			if (this.down[i]) {
				if (a < 0) {
					a = i;
				} else {
					b = i;
				}
			}
		}
		if (b < 0) {
			return 0;
		}
		double dx = this.lastX[a] - this.lastX[b];
		double dy = this.lastY[a] - this.lastY[b];
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	//---------------------------------------------------------
	// drawing surface
	//---------------------------------------------------------
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public boolean isFiltering() {
		return this.filtering;
	}

	/** Smoothing of scaled pictures for the graphics handed out by beginDraw. */
	public void setFiltering(boolean filtering) {
		this.filtering = filtering;
	}

	/**
	 * Prepares a graphics for a drawing pass: no clip, normal blending, the filtering set here.
	 */
	public Graphics beginDraw(Graphics g) {
		g.restore();
		g.setFiltering(this.filtering);
		return g;
	}

	public void endDraw(Graphics g) {
		g.restore();
	}

	//---------------------------------------------------------
	// outside
	//---------------------------------------------------------
	/**
	 * Opens the address in the machine's browser or store.
	 */
	public static void openUrl(String url) {
		final Context context = IApplication.getInstance();
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (context instanceof Activity) {
			((Activity) context).runOnUiThread(new Runnable() {
				public void run() {
					context.startActivity(intent);
				}
			});
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
