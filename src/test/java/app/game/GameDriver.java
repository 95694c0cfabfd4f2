package app.game;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives GameActivity under Robolectric through its real frame loop and input path: frames are
 * run by advancing the main Looper, touches go to the game view as MotionEvents and keys to the
 * Activity as KeyEvents. Coordinates are game pixels (those of the PNGs).
 */
final class GameDriver {

	private ActivityController<GameActivity> controller;
	GameActivity activity;
	private String error;

	void start() {
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		idle(0);
	}

	/**
	 * Ends the Activity and starts a new one as a new process would: singletons are dropped, the
	 * app's files stay.
	 */
	void restart() {
		BaseScreen main = Board.getInstance().size() == 0 ? null : Board.getInstance().get(0);
		lastError();
		controller.pause().stop().destroy();
		// the running start's loading thread ends with the process, before its statics go
		if (main instanceof BootForm) {
			Thread loading = (Thread) read(BootForm.class, "loadThread", main);
			try {
				if (loading != null) {
					loading.join();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		dropSingletons("game.GameState", "ralrarex.android.ui.Input", "effects.EffectRegistry");
		// the data tables keep the GameState they were first made with; a new process has none
		dropReferences(game.GameState.class, "app.data.Character", "app.data.Skill", "app.data.Mission", "app.data.Item", "app.data.Mood");
		start();
	}

	void stop() {
		if (activity != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Runs n frames. Threads besides the main one (BootForm's loader, the licence server) work in
	 * real time, so each frame also lets some real time pass.
	 */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			idle(GameActivity.FRAME_MS);
			try {
				TimeUnit.MILLISECONDS.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	BaseScreen screen() {
		return activity.getCurrentScreen();
	}

	/**
	 * The first error a frame threw (the Activity reports it and goes on) in the Activities
	 * started so far, null if none.
	 */
	String lastError() {
		if (error == null && activity != null) {
			error = (String) read(GameActivity.class, "lastError", activity);
		}
		return error;
	}

	private static Object read(Class<?> type, String field, Object of) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(of);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, new int[][] { { x, y } });
		frames(1);
		touch(t, MotionEvent.ACTION_UP, new int[][] { { x, y } });
		frames(1);
	}

	void drag(int x1, int y1, int x2, int y2, int steps) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, new int[][] { { x1, y1 } });
		frames(1);
		for (int i = 1; i <= steps; i++) {
			touch(t, MotionEvent.ACTION_MOVE, new int[][] { { x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps } });
			frames(1);
		}
		touch(t, MotionEvent.ACTION_UP, new int[][] { { x2, y2 } });
		frames(1);
	}

	/**
	 * Two fingers on a horizontal line through (x, y), their distance going from d1 to d2.
	 */
	void pinch(int x, int y, int d1, int d2, int steps) {
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, new int[][] { { x - d1 / 2, y } });
		touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[][] { { x - d1 / 2, y }, { x + d1 / 2, y } });
		frames(1);
		int[][] at = null;
		for (int i = 1; i <= steps; i++) {
			int d = d1 + (d2 - d1) * i / steps;
			at = new int[][] { { x - d / 2, y }, { x + d / 2, y } };
			touch(t, MotionEvent.ACTION_MOVE, at);
			frames(1);
		}
		touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at);
		touch(t, MotionEvent.ACTION_UP, new int[][] { at[0] });
		frames(1);
	}

	void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(1);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(1);
	}

	private void touch(long downTime, int action, int[][] points) {
		View view = activity.getGameView();
		int scale = Math.max(1, view.getWidth() / Screen.getWidth());
		int left = (view.getWidth() - Screen.getWidth() * scale) / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0] * scale + left + scale / 2f;
			coords[i].y = points[i][1] * scale + scale / 2f;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Writes what the screen shows (the game and the banner under it) as a PNG.
	 */
	void snapshot(File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * Clears the static fields of the named classes that hold an instance of type.
	 */
	private static void dropReferences(Class<?> type, String... names) {
		for (String name : names) {
			try {
				for (Field f : Class.forName(name).getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == type) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			} catch (ReflectiveOperationException e) {
				// no such class: nothing to drop
			}
		}
	}

	/**
	 * Clears the static field holding the single instance of each named class, if it has one.
	 */
	private static void dropSingletons(String... names) {
		for (String name : names) {
			try {
				Class<?> c = Class.forName(name);
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
						f.setAccessible(true);
						Object old = f.get(null);
						f.set(null, null);
						// a class that does not make its instance again keeps the old one
						if (c.getMethod("getInstance").invoke(null) == null) {
							f.set(null, old);
						}
					}
				}
			} catch (ReflectiveOperationException e) {
				// no such class: nothing to drop
			}
		}
	}
}
