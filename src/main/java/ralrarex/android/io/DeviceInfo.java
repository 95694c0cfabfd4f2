package ralrarex.android.io;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class DeviceInfo {

	private DeviceInfo() {
	}

	/**
	 * 0 for a phone, 1 for a tablet (smallest width 600 dp or more), -1 when the screen size is
	 * unknown.
	 */
	public static int getType() {
		int width = Resources.getSystem().getConfiguration().smallestScreenWidthDp;
		if (width == Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED) {
			return -1;
		}
		return width >= 600 ? 1 : 0;
	}
}
