package ralrarex.android.util;

import java.util.Locale;

/**
 * The game's texts are written in Japanese and there is no translation table, so a text is shown
 * as given in every language.
 */
public final class Lang {

	private Lang() {
	}

	public static String get(String text) {
		return text;
	}

	public static boolean isJapanese() {
		return "ja".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * Names take the "さん" honorific in Japanese only.
	 */
	public static boolean usesHonorific() {
		return isJapanese();
	}
}
