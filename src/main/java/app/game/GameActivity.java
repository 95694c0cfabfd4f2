/*
 * Hosts the game as a full-screen Activity. onCreate picks an integer scale so that at least
 * 240x240 game pixels fit, sizes Screen, Input and an offscreen bitmap to match, and stacks the
 * game view above an ad banner. Frames run on the main Looper through a posted Runnable every
 * FRAME_MS while the Activity is resumed. Each frame advances the Board, redraws the bitmap and
 * invalidates the view. The view scales the bitmap up, and touches are scaled back to game pixels
 * for Input.
 */
package app.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import ralrarex.android.ads.AdContainer;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;
import ralrarex.config.UrlConfig;

/**
 * ゲームの Activity。Board と起動画面を作り、メインの Looper でフレームを回す。
 * ゲームは幅 240 px 以上の画像に描き、整数倍に拡大して表示する。その下に広告を置く
 */
public class GameActivity extends IApplication implements Runnable {

	/**
	 * 1フレームの長さ (ms)
	 */
	public static final int FRAME_MS = 50;

	private Board board;
	private GameView gameView;
	private AdContainer adContainer;
	/**
	 * The game draws into this bitmap in game pixels; GameView scales it up when the view is
	 * drawn.
	 */
	private Bitmap frame;
	private Graphics graphics;
	/**
	 * Gates run() and stops it from being posted twice; only onResume sets it and only onPause
	 * clears it.
	 */
	private boolean running;
	private String lastError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 画面の大きさから倍率とゲームの領域を決める
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// For 1080x1920 the scale is min(4, 8) = 4. A display smaller than 240 in either direction
		// still gets scale 1.
		scale = Math.max(1, Math.min(width / 240, screenHeight / 240));
		gameHeight = screenHeight;
		// The banner gets space only if 240 rows at full scale still fit above it. Otherwise the
		// game takes the whole height and the ad container is laid out 0 px tall.
		if (screenHeight - AdContainer.getBannerHeight() >= 240 * scale) {
			gameHeight = screenHeight - AdContainer.getBannerHeight();
		}
		// At 1080 px wide and scale 4, the game is 270 game pixels wide; the height is divided by
		// the scale the same way.
		Screen.setSize(width / scale, gameHeight / scale);
		Input.getInstance().setSize(Screen.getWidth(), Screen.getHeight());
		frame = Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888);
		graphics = new Graphics(new Canvas(frame));

		UrlConfig.initUrls(getPackageName());

		// ゲームの下に広告
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		gameView = new GameView(this);
		layout.addView(gameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, gameHeight));
		adContainer = new AdContainer(this);
		layout.addView(adContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenHeight - gameHeight));
		setContentView(layout);
		adContainer.load();

		// The new Board is empty; the first run() opens BootForm once the view is shown.
		board = Board.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
		board.resume();
		if (!running) {
			running = true;
			getHandler().postDelayed(this, FRAME_MS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
		// Removing the callback drops a frame already queued, so nothing runs while paused.
		getHandler().removeCallbacks(this);
	}

	/**
	 * 1フレーム: 画面の更新、描画、次のフレームの予約
	 */
	public void run() {
		// Catches a callback that ran after onPause had cleared the flag.
		if (!running) {
			return;
		}
		try {
			// 最初のフレームで起動画面から始める (表示されてから読み込む)
			if (board.size() == 0) {
				board.changeScreen(new BootForm());
			}
			board.frame();
			frame.eraseColor(Color.BLACK);
			board.draw(graphics);
		} catch (Throwable t) {
			// 同じエラーは一度だけ報告して、次のフレームへ進む
			String message = String.valueOf(t);
			// Errors are compared by their string form, so a different message is printed again,
			// even after a repeat.
			if (!message.equals(lastError)) {
				lastError = message;
				t.printStackTrace();
			}
		}
		// The view is invalidated and the next frame is posted even after an error, so the loop
		// keeps running.
		gameView.invalidate();
		getHandler().postDelayed(this, FRAME_MS);
	}

	/**
	 * 今いちばん上の画面
	 */
	public BaseScreen getCurrentScreen() {
		return board.getTop();
	}

	public View getGameView() {
		return gameView;
	}

	public AdContainer getAdContainer() {
		return adContainer;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 押し続けの繰り返しは Input が自分で作る
		if (event.getRepeatCount() == 0) {
			Input.getInstance().keyDown(keyCode);
		}
		// Every key is consumed, so the system never acts on them itself.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Input.getInstance().keyUp(keyCode);
		return true;
	}

	/**
	 * ゲームの画像を拡大して左右中央に表示し、タッチをゲームの座標にして Input に渡す
	 */
	private final class GameView extends View {
		private final Rect src = new Rect(), dst = new Rect();

		GameView(Context context) {
			super(context);
		}

		private int left() {
			// Centres the scaled image horizontally. A 1102 px view at scale 4 shows 275 game
			// pixels as 1100 px, so left is 1.
			return (getWidth() - Screen.getWidth() * scale) / 2;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			src.set(0, 0, frame.getWidth(), frame.getHeight());
			dst.set(left(), 0, left() + frame.getWidth() * scale, frame.getHeight() * scale);
			canvas.drawBitmap(frame, src, dst, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			Input input = Input.getInstance();
			int index = e.getActionIndex();
			// The pointer id follows a finger across events, unlike the index, which can change.
			int pointer = e.getPointerId(index);
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				input.touchDown(pointer, gameX(e.getX(index)), gameY(e.getY(index)));
				break;
			case MotionEvent.ACTION_MOVE:
				// A move event carries every pointer that is down, so each one is forwarded.
				for (int i = 0; i < e.getPointerCount(); i++) {
					input.touchMove(e.getPointerId(i), gameX(e.getX(i)), gameY(e.getY(i)));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				input.touchUp(pointer, gameX(e.getX(index)), gameY(e.getY(index)));
				break;
			case MotionEvent.ACTION_CANCEL:
				input.touchCancel();
				break;
			default:
				break;
			}
			return true;
		}

		private int gameX(float x) {
			// With left 1 and scale 4, x = 401.5 maps to game column 100.
			return (int) (x - left()) / scale;
		}

		private int gameY(float y) {
			// No vertical offset is subtracted, because the game view sits at the top of the
			// layout.
			return (int) y / scale;
		}
	}
}
