/*
 * Holds the stack of screens and advances it one frame at a time for GameActivity, which calls
 * frame and then draw on every tick. Index 0 is the main screen and pages sit above it; only the
 * top screen receives input and updates in a frame. After the update, finished screens are
 * disposed. A finished PageScreen at index 0 starts the game and swaps in the map. Drawing runs
 * from bottom to top, resetting the touch areas before each screen, so only the top screen's areas
 * stay live for the next touch.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import app.touch.TouchAreas;
import game.GameState;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;

/**
 * 画面の積み重ねとフレームの進行。0番がメインの画面 (起動, セーブデータ, マップ)、その上にページが開く
 */
public final class Board {

	/**
	 * Replaced by create() for each new Activity, so screens never carry over from an earlier
	 * instance.
	 */
	private static Board instance;

	/**
	 * 画面の積み重ね。末尾が一番上
	 */
	private final Vector stack = new Vector();

	/**
	 * 外の画面 (ストアなど) を開いている間は止まる
	 */
	private boolean suspended;

	/**
	 * フレームの番号と、一番上のページを進めたフレーム
	 */
	private int frameNo, processedFrame = -1;

	/**
	 * Returned by process when it cannot run again in the current frame, so repeated callers see
	 * the same result.
	 */
	private boolean lastResult = true;

	private Board() {
	}

	public static Board getInstance() {
		if (instance == null) {
			instance = new Board();
		}
		return instance;
	}

	/**
	 * Activity を作るたびに空の Board から始める
	 */
	static Board create() {
		instance = new Board();
		return instance;
	}

	//{{{ frame
	/**
	 * 1フレーム進める: 一番上の画面の入力と更新 (メインの画面かページ)、閉じた画面の片付け
	 */
	void frame() throws IOException, InterruptedException {
		// While suspended or empty, frameNo does not advance, so a page cannot be processed twice.
		if (suspended || stack.isEmpty()) {
			return;
		}
		frameNo++;
		Input input = Input.getInstance();
		// ページでは領域の外のタップも決定になる
		input.setTapConfirms(getTop().getType() == 4);
		input.update();
		// The top screen's soft-key commands are published to GameState each frame, before it
		// updates.
		GameState.getInstance().shownLeftKey = getTop().getLeftKey();
		GameState.getInstance().shownRightKey = getTop().getRightKey();
		BaseScreen.Display.INSTANCE.touchX = input.touchX;
		BaseScreen.Display.INSTANCE.touchY = input.touchY;

		// ページは上に開いている間、下の画面を止める
		BaseScreen main = get(0);
		if (getTop() == main) {
			deliver(main);
			main.update();
			// update may have replaced the whole stack, for example through changeScreen.
			// finishUpdate runs only if the same main screen is still at index 0.
			if (!stack.isEmpty() && get(0) == main) {
				main.finishUpdate();
			}
		} else {
			process();
		}
		removeFinished();
	}

	/**
	 * 一番上のページをこのフレームで一度だけ進める
	 */
	public boolean process() throws IOException, InterruptedException {
		// With fewer than two screens there is no page. The frame check makes extra calls within
		// one frame, such as from a screen's own update, return the cached result.
		if (stack.size() < 2 || processedFrame == frameNo) {
			return lastResult;
		}
		processedFrame = frameNo;
		BaseScreen top = getTop();
		deliver(top);
		lastResult = top.update();
		top.finishUpdate();
		return lastResult;
	}

	/**
	 * たまった入力イベントを画面に渡す。画面が処理しなかったタップのコマンドは値の設定になる
	 * (上位16ビットが対象、下位16ビットが符号付きの値)
	 */
	private void deliver(BaseScreen screen) {
		Input input = Input.getInstance();
		TouchEvent event;
		while ((event = input.pollTouch()) != null) {
			// Only unhandled events with action 5 that carry a command become writes. The full
			// code is the id and its low 16 bits, sign-extended, are the value, so code 0x1FFFF
			// writes -1.
			if (screen.handleKey(event) && event.action == 5 && event.command != null) {
				screen.setPropertyValue(event.command.code, (short) event.command.code);
			}
		}
	}

	/**
	 * finish() した画面を取り除く。メインの画面 (セーブデータのページ) が閉じたらゲームを始めてマップへ
	 */
	private void removeFinished() {
		// The loop walks downward so that removing an element does not shift indices not yet
		// visited. Index 0 is handled separately below.
		for (int i = stack.size() - 1; i >= 1; i--) {
			BaseScreen screen = get(i);
			if (screen.isFinished()) {
				stack.removeElementAt(i);
				screen.dispose();
			}
		}
		// A finished main screen is acted on only if it is a PageScreen. Its done value starts the
		// game, and changeScreen disposes every screen before the map is opened.
		if (!stack.isEmpty() && get(0).isFinished() && get(0) instanceof PageScreen) {
			GameState.getInstance().startGame(((PageScreen) get(0)).done);
			changeScreen(new MapScreen());
		}
	}

	/**
	 * 積み重ねた画面を下から描く
	 */
	void draw(Graphics g) throws IOException {
		for (int i = 0; i < stack.size(); i++) {
			BaseScreen screen = get(i);
			// 入力は一番上の画面だけが受けるので、残すのは最後に描いた画面のタッチ領域だけ
			TouchAreas.reset();
			if (screen.checkReady()) {
				// Each screen starts drawing from origin 0,0, so an offset set by a screen below
				// does not carry over.
				g.setOrigin(0, 0);
				g.restore();
				screen.draw(g);
				screen.effectLayer.draw(g);
			}
		}
	}
	//}}}

	//{{{ stack
	/**
	 * ページを開く。below が null (または閉じた画面) なら一番上、replace なら一番上のページと入れ替える
	 */
	public boolean showPage(BaseScreen below, PageScreen page, boolean replace) {
		if (replace && stack.size() > 1) {
			closeDialog();
		}
		// With stack [main, A, B] and below A, the page lands at index 2, between A and B. An
		// unknown below makes indexOf return -1, and the page is appended.
		int at = stack.indexOf(below) < 0 ? stack.size() : stack.indexOf(below) + 1;
		stack.insertElementAt(page, at);
		return begin(page);
	}

	/**
	 * メインの画面を替える。今の画面はすべて片付ける
	 */
	public void changeScreen(BaseScreen next) {
		// Screens are disposed top-down before the new main screen is pushed and started.
		while (!stack.isEmpty()) {
			BaseScreen screen = getTop();
			stack.removeElementAt(stack.size() - 1);
			screen.dispose();
		}
		stack.addElement(next);
		begin(next);
	}

	/**
	 * IOException from start is rethrown unchecked, so showPage and changeScreen need no throws
	 * clause. GameActivity.run catches it.
	 */
	private boolean begin(BaseScreen screen) {
		try {
			return screen.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public BaseScreen getTop() {
		return stack.isEmpty() ? null : (BaseScreen) stack.lastElement();
	}

	public int size() {
		return stack.size();
	}

	public BaseScreen get(int index) {
		return (BaseScreen) stack.elementAt(index);
	}

	/**
	 * 一番上のページを閉じる
	 */
	public void closeDialog() {
		// Index 0 is never closed, so the main screen always remains.
		if (stack.size() > 1) {
			BaseScreen top = getTop();
			stack.removeElementAt(stack.size() - 1);
			top.dispose();
		}
	}

	/**
	 * ゲームの表示を描き直させる
	 */
	public void refresh() {
		// postInvalidate works from any thread, unlike invalidate.
		IApplication.getInstance().getWindow().getDecorView().postInvalidate();
	}

	/**
	 * 起動画面からやり直す
	 */
	public boolean restart() {
		changeScreen(new BootForm());
		return true;
	}

	/**
	 * Activity が戻るまで止める
	 */
	public void suspend() {
		suspended = true;
	}

	void resume() {
		suspended = false;
	}

	/**
	 * ページをすべて閉じて、マップで建設を始める
	 */
	public boolean startBuild(GameState.Builder builder) {
		// The main screen must be a MapScreen, because the cast fails otherwise.
		while (stack.size() > 1) {
			closeDialog();
		}
		return ((MapScreen) get(0)).startBuild(builder);
	}
	//}}}
}
