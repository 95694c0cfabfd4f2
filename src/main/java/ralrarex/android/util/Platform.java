package ralrarex.android.util;

import android.content.res.Resources;

import game.GameState;

public final class Platform {

	private Platform() {
	}

	/**
	 * A screen narrower than 320 dp gets the compact layouts.
	 */
	public static boolean isCompact() {
		return Resources.getSystem().getConfiguration().smallestScreenWidthDp < 320;
	}

	/**
	 * The setting 画面 of page 8 is 速度優先 (stored 0): the optional header redraws are skipped.
	 */
	public static boolean isSimpleMode() {
		return GameState.getInstance().getPropertyValue(0x60000, 1) == 0;
	}
}
