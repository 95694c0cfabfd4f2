package ralrarex.android.util;

import ralrarex.config.UrlConfig;

public final class Config {

	private Config() {
	}

	/**
	 * The debug switch of the build settings.
	 */
	public static boolean isDebug() {
		return UrlConfig.debugMode;
	}
}
