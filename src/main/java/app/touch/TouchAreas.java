package app.touch;

import java.util.Vector;

import ralrarex.android.hit.HitParam;
import ralrarex.android.input.Command;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Sprite;

/**
 * The touch areas of the screen. The screens register them while they draw (type = what kind of
 * area, code = the command code it sends); a touch is mapped to the last registered area that
 * holds the point. The areas are dropped by reset() before each screen is drawn, so only the top
 * screen's areas take touches.
 * HitParam flags of an area: 2 = a tap confirms (the select key), 16 = a tap selects the area and
 * a second tap on it confirms.
 */
public final class TouchAreas {
	/** Registered areas: {type, x, y, w, h, code} in screen coordinates, with their HitParam. */
	private static final Vector areas = new Vector();
	private static final Vector params = new Vector();
	/** {fromType, toType} ranges and the HitParam that areas of those types get when they have none. */
	private static final Vector defaultTypes = new Vector();
	private static final Vector defaultParams = new Vector();
	private static int touchMode;

	private TouchAreas() {
	}

	public static synchronized void reset() {
		areas.removeAllElements();
		params.removeAllElements();
		defaultTypes.removeAllElements();
		defaultParams.removeAllElements();
		touchMode = 0;
	}

	public static void add(Graphics g, int type, int x, int y, int w, int h) {
		add(g, type, x, y, w, h, 0, null);
	}

	public static void add(Graphics g, int type, int x, int y, int w, int h, int code) {
		add(g, type, x, y, w, h, code, null);
	}

	/**
	 * Registers the area (x,y,w,h) of the graphics' coordinates. The HitParam widens it by its
	 * margins {left, top, right, bottom}, replaces it by its rect (screen coordinates; height 0 keeps
	 * the area's rows), or cuts it
	 * into grid[0] cells along its longer side, each sending grid[2] | cell number.
	 */
	public static synchronized void add(Graphics g, int type, int x, int y, int w, int h, int code, HitParam p) {
		int ax = x + g.getOriginX();
		int ay = y + g.getOriginY();
		if (p != null) {
			if (p.rect != null) {
				ax = p.rect[0];
				w = p.rect[2];
				if (p.rect[3] > 0) {
					ay = p.rect[1];
					h = p.rect[3];
				}
			}
			if (p.margins != null) {
				ax -= p.margins[0];
				ay -= p.margins[1];
				w += p.margins[0] + p.margins[2];
				h += p.margins[1] + p.margins[3];
			}
		}
		areas.addElement(new int[] { type, ax, ay, w, h, code });
		params.addElement(p);
	}

	/**
	 * Draws the frame of the sprite at (x,y) and registers the rectangle it covers.
	 */
	public static void addSprite(Graphics g, int type, int x, int y, Sprite sprite, int frame, int code) {
		addSprite(g, type, x, y, sprite, frame, code, null);
	}

	public static void addSprite(Graphics g, int type, int x, int y, Sprite sprite, int frame, int code, HitParam p) {
		sprite.draw(g, x, y, frame);
		int[] b = sprite.getBounds(frame);
		add(g, type, x + b[0], y + b[1], b[2], b[3], code, p);
	}

	public static void set(int type, HitParam p) {
		set(type, type, p);
	}

	/** The HitParam of the areas of the types fromType..toType that are registered without one. */
	public static synchronized void set(int fromType, int toType, HitParam p) {
		defaultTypes.addElement(new int[] { fromType, toType });
		defaultParams.addElement(p);
	}

	/** Whether an area of this type is registered. */
	public static synchronized boolean hasType(int type) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			if (((int[]) areas.elementAt(i))[0] == type) {
				return true;
			}
		}
		return false;
	}

	/** Drops the areas of a type. */
	public static synchronized void clear(int type) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			if (((int[]) areas.elementAt(i))[0] == type) {
				areas.removeElementAt(i);
				params.removeElementAt(i);
			}
		}
	}

	/** 2: the whole screen is one button, a tap anywhere on it confirms (the select key). */
	public static void setTouchMode(int mode) {
		touchMode = mode;
	}

	public static int getTouchMode() {
		return touchMode;
	}

	/**
	 * The command of the registered area of this type and code, at the area's centre; null when
	 * there is none.
	 */
	public static synchronized Command find(int type, int code) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			int[] a = (int[]) areas.elementAt(i);
			if (a[0] == type && a[5] == code) {
				return new Command(type, code, a[1] + a[3] / 2, a[2] + a[4] / 2);
			}
		}
		return null;
	}

	/**
	 * The command of the topmost area holding the point, or null when none does.
	 */
	public static synchronized Command hitTest(int x, int y) {
		int i = indexAt(x, y);
		if (i < 0) {
			return null;
		}
		int[] a = (int[]) areas.elementAt(i);
		int code = a[5];
		HitParam p = (HitParam) params.elementAt(i);
		if (p != null && p.grid != null && p.grid.length >= 3 && p.grid[0] > 0) {
			int cells = p.grid[0];
			int cell = (a[3] >= a[4]) ? (x - a[1]) * cells / a[3] : (y - a[2]) * cells / a[4];
			code = p.grid[2] | Math.min(cell, cells - 1);
		}
		return new Command(a[0], code, x, y);
	}

	/**
	 * The HitParam of the topmost area holding the point (its own, else the one set for its
	 * type), or null.
	 */
	public static synchronized HitParam paramAt(int x, int y) {
		int i = indexAt(x, y);
		if (i < 0) {
			return null;
		}
		HitParam p = (HitParam) params.elementAt(i);
		if (p != null) {
			return p;
		}
		int type = ((int[]) areas.elementAt(i))[0];
		for (int k = defaultTypes.size() - 1; k >= 0; k--) {
			int[] range = (int[]) defaultTypes.elementAt(k);
			if (type >= range[0] && type <= range[1]) {
				return (HitParam) defaultParams.elementAt(k);
			}
		}
		return null;
	}

	private static int indexAt(int x, int y) {
		for (int i = areas.size() - 1; i >= 0; i--) {
			int[] a = (int[]) areas.elementAt(i);
			if (x >= a[1] && y >= a[2] && x < a[1] + a[3] && y < a[2] + a[4]) {
				return i;
			}
		}
		return -1;
	}
}
