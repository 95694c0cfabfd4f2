package ralrarex.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;

import ralrarex.android.ui.IApplication;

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
	 * Low-memory devices skip the optional header redraws.
	 */
	public static boolean isSimpleMode() {
		ActivityManager manager = (ActivityManager) IApplication.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		return manager.isLowRamDevice();
	}
}
