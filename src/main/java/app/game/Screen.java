/*
 * Holds the game area's size in game pixels as static state. It is 240x240 until
 * GameActivity.onCreate sets it from the display.
 */
package app.game;

/**
 * ゲーム画面の大きさ (ゲームのピクセル)。Activity が画面の大きさから決める
 */
public final class Screen {

	static int width = 240, height = 240;

	private Screen() {
	}

	static void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	/**
	 * ゲームを表示する部分の高さ (広告はこの外)
	 */
	public static int getViewHeight() {
		return height;
	}
}
