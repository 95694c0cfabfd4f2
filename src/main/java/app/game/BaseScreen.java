/*
 * Base class for the screens that Board keeps on a stack and drives each frame: start when opened,
 * then update, finishUpdate and draw while shown, and dispose when removed. Every lifecycle method
 * does nothing useful by default, so a subclass overrides only what it needs. Display,
 * WindowManager and Overlay are single instances that every screen shares. Each screen has its own
 * EffectLayer, but the effects themselves live in the shared EffectRegistry, keyed by that layer.
 * Property reads and writes go straight to GameState.
 */
package app.game;

import java.io.IOException;
import java.util.Hashtable;

import android.content.pm.ActivityInfo;

import app.touch.TouchAreas;
import effects.AppConfig;
import effects.Effect;
import effects.EffectRegistry;
import game.GameState;
import ralrarex.android.input.Command;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.scene.Layer;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;
import ralrarex.android.util.Lang;
import ralrarex.android.util.Platform;

/**
 * 画面の基底クラス。Board が積み重ねて、毎フレーム update と draw を呼ぶ
 */
public abstract class BaseScreen {

	/**
	 * 画面の種類 (0 起動, 2 マップ, 4 ページ)
	 */
	private final int type;

	/**
	 * finish() で閉じられた
	 */
	private boolean finished;

	/**
	 * ソフトキーに割り当てたコマンド
	 */
	private int leftKey, rightKey;

	/**
	 * 画面の大きさとタッチの状態
	 */
	protected final Display display = Display.INSTANCE;

	/**
	 * 画面上に開く小窓
	 */
	protected final WindowManager windowManager = WindowManager.INSTANCE;

	/**
	 * タッチに応える効果
	 */
	protected final EffectLayer effectLayer = new EffectLayer();

	/**
	 * 画面の向きの設定
	 */
	protected final Overlay overlay = Overlay.INSTANCE;

	/**
	 * 画面ごとの配置 (ページが使う)
	 */
	protected int[][] screenLayout;

	/**
	 * The type cannot change after construction; Board.frame reads it to decide whether taps
	 * outside any area confirm.
	 */
	public BaseScreen(int type) {
		this.type = type;
	}

	public final int getType() {
		return type;
	}

	//{{{ lifecycle
	public boolean start() throws IOException {
		// Clearing the flag lets a screen that was finished and then opened again stay on the
		// stack instead of being removed after its first frame.
		finished = false;
		return true;
	}

	public boolean update() throws IOException, InterruptedException {
		return true;
	}

	/**
	 * Board calls this right after update, and only for the screen it updated this frame.
	 */
	public boolean finishUpdate() {
		effectLayer.update();
		return true;
	}

	public void draw(Graphics g) throws IOException {
	}

	/**
	 * Drops this layer's effects from the shared registry; an override that skips super.dispose
	 * leaves them registered after the screen is gone.
	 */
	public boolean dispose() {
		EffectRegistry.getInstance().removeFor(effectLayer);
		return true;
	}

	/**
	 * Returning false makes Board.draw skip both this screen and its effects for that frame.
	 */
	public boolean checkReady() {
		return true;
	}

	public int getPropertyValue(int pid, int data) {
		return GameState.getInstance().getPropertyValue(pid, data);
	}

	public void setPropertyValue(int pid, int value) {
		GameState.getInstance().setPropertyValue(pid, value);
		// For property id 0xB0000 the value is also handed to Overlay.apply, so a saved
		// orientation setting takes effect on the device at once.
		if (pid == 0xB0000) {
			overlay.apply(value);
		}
	}

	/**
	 * 入力イベントの処理。true を返すと処理されなかったことになる
	 */
	public boolean handleKey(TouchEvent event) {
		// The default of true means the event was not handled. Board.deliver then turns an
		// unhandled tap that carries a command into a property write.
		return true;
	}
	//}}}

	//{{{ helpers
	/**
	 * ページをこの画面の上に開く
	 */
	public boolean showPage(PageScreen page) {
		// The page is inserted just above this screen, not on top of the whole stack, and no page
		// is replaced.
		return Board.getInstance().showPage(this, page, false);
	}

	/**
	 * この画面を閉じる。このフレームの更新の後に Board が取り除く
	 */
	public boolean finish() {
		// The screen is not removed here; Board.removeFinished takes it off after the current
		// frame's update.
		finished = true;
		return true;
	}

	public boolean isFinished() {
		return finished;
	}

	public String localize(String text) {
		return Lang.get(text);
	}

	public Font parseStyle(String spec) {
		return Font.get(spec);
	}

	public boolean isCompact() {
		return Platform.isCompact();
	}

	/**
	 * 金額を3桁ごとに区切って単位を付ける (1234, "万" -> "1,234万")。通貨単位の設定がドルなら
	 * \100 = $1 で換算する (1234 -> "$123,400")
	 */
	public static String formatAmount(String unit, long amount) {
		// Property 0xA0000 with value 1 selects dollar display, which multiplies the amount by 100
		// and drops the unit.
		boolean dollar = GameState.getInstance().getPropertyValue(0xA0000, 0) == 1;
		// The digits come from the absolute value so that commas fall only between digits; the
		// minus sign is added at the end.
		StringBuffer sb = new StringBuffer(String.valueOf(Math.abs(dollar ? amount * 100 : amount)));
		// Commas are inserted from the right every three digits and never at index 0: "123400"
		// gets one comma at 3 and becomes "123,400", while "1234" becomes "1,234".
		for (int i = sb.length() - 3; i > 0; i -= 3) {
			sb.insert(i, ',');
		}
		sb.insert(0, dollar ? "$" : "");
		if (amount < 0) {
			// The sign goes in front of the dollar mark: -1234 in dollar mode gives "-$123,400".
			sb.insert(0, '-');
		}
		return sb.append(dollar ? "" : unit).toString();
	}

	/**
	 * ソフトキーのコマンドを設定する
	 */
	public void setKeyLabels(int left, int right) {
		this.leftKey = left;
		this.rightKey = right;
	}

	public int getLeftKey() {
		return leftKey;
	}

	public int getRightKey() {
		return rightKey;
	}

	/**
	 * 240x240 の中央に置くウィンドウの枠。0-3 は上右下左、4-7 は余白を除いた上右下左
	 */
	protected int[] computeBounds(Graphics g, int width, int height, String title, int left, int top, int bottom, int right, int mode) {
		// For width 200, height 100, left 8, top 4 and bottom 4, the bounds are 86, 220, 170 and
		// 20 for top, right, bottom and left. The inner bounds are 90, 212, 166 and 28.
		int[] bounds = new int[8];
		bounds[0] = 120 - height / 2 + 16;
		bounds[3] = 120 - width / 2;
		bounds[1] = bounds[3] + width;
		bounds[2] = bounds[0] + height - 16;
		bounds[7] = bounds[3] + left;
		bounds[5] = bounds[1] - left;
		bounds[4] = bounds[0] + top;
		bounds[6] = bounds[2] - bottom;
		return bounds;
	}
	//}}}

	/**
	 * 画面の大きさ (ゲームのピクセル) とタッチの状態。Board が毎フレーム touchX/touchY を更新する
	 */
	public static final class Display {
		static final Display INSTANCE = new Display();

		/**
		 * Board.frame copies the Input touch position here every frame before the top screen
		 * updates.
		 */
		public int touchX, touchY;

		public int getWidth() {
			return Screen.getWidth();
		}

		public int getHeight() {
			return Screen.getHeight();
		}

		/**
		 * 指が種類 kind のタッチ領域 (17 は領域の外) に触れている
		 */
		public boolean isTouching(int kind) {
			return Input.getInstance().isTouching(kind);
		}

		/**
		 * 中央の 240 px の左端
		 */
		public int getMargin() {
			// With a 320 px wide game the centre column starts at 40. Any width of 240 or less
			// gives 0.
			return Math.max(0, (getWidth() - 240) / 2);
		}

		/**
		 * 2 横に広い, 1 縦にだけ長い, 0 240x240 (AppConfig.getLayoutMode)
		 */
		public int getLayout() {
			return AppConfig.getInstance().getLayoutMode();
		}

		/**
		 * 端末の向き (1 縦, 2 横)
		 */
		public int getOrientation() {
			return IApplication.getInstance().getResources().getConfiguration().orientation;
		}
	}

	/**
	 * 番号で開け閉めする小窓
	 */
	public static final class WindowManager {
		static final WindowManager INSTANCE = new WindowManager();

		/**
		 * Windows are keyed by id, so opening an id that is already open replaces the earlier
		 * window.
		 */
		private final Hashtable windows = new Hashtable();

		public int getWidth() {
			return Screen.getWidth();
		}

		public int getHeight() {
			return Screen.getHeight();
		}

		public Window open(int id, int x, int y, int z, Object data) {
			Window w = new Window(id, x, y, z);
			w.data = data;
			windows.put(Integer.valueOf(id), w);
			return w;
		}

		public void close(int id) {
			windows.remove(Integer.valueOf(id));
		}
	}

	public static final class Window {
		public final int id, x, y, z;
		public Object data;

		Window(int id, int x, int y, int z) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}

	/**
	 * この画面の効果を置く層。効果そのものは EffectRegistry がまとめて持つ
	 */
	public static final class EffectLayer implements Layer {

		/**
		 * この描画で登録された種類 type, コード code のタッチ領域
		 */
		public Command find(int type, int code) {
			// Only areas registered since the last TouchAreas.reset are searched, which means the
			// areas of the screen drawn most recently.
			return TouchAreas.find(type, code);
		}

		/**
		 * kind 0 は dir の向きの矢印、ほかは中身なし
		 */
		public Effect spawn(int kind, int x, int y, int dir, Command command) {
			// The command argument is not passed on.
			return EffectRegistry.getInstance().spawn(this, kind, x, y, kind == 0 ? EffectRegistry.arrowPayload(dir) : null);
		}

		/**
		 * The registry updates all of its effects, not only this layer's, once for each
		 * finishUpdate call.
		 */
		void update() {
			EffectRegistry.getInstance().update();
		}

		/**
		 * Only the effects spawned for this layer are drawn, on top of the screen's own drawing.
		 */
		void draw(Graphics g) {
			EffectRegistry.getInstance().draw(g, this);
		}

		public float getScale() {
			return 100;
		}

		public float getOffsetX() {
			return 0;
		}

		public float getOffsetY() {
			return 0;
		}
	}

	/**
	 * 画面の向きの設定を端末に伝える
	 */
	public static final class Overlay {
		static final Overlay INSTANCE = new Overlay();

		/**
		 * -1 なら自由に回転、それ以外は Display.getOrientation() の値の向きに固定
		 */
		public void apply(int orientation) {
			// Any value other than 1 or 2, including -1, leaves the orientation unspecified, so
			// the device may rotate freely.
			int requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			if (orientation == 1) {
				requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else if (orientation == 2) {
				requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			IApplication.getInstance().setRequestedOrientation(requested);
		}
	}
}
