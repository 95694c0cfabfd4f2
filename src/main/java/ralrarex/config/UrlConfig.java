/*
 * Holds process-wide settings in static fields: tint and option defaults set when the class loads,
 * and server addresses that initUrls builds from one package address. The address fields stay null
 * until initUrls runs. licenseUrl falls back to registerUrl, so it depends on initUrls too.
 * toAssetName rewrites file names by extension.
 */
package ralrarex.config;

import ralrarex.android.util.Lang;
import ralrarex.android.util.StringUtil;

public final class UrlConfig
{
	public static String registerUrl;
	public static String rankingUrl;
	public static String submitScoreUrl;
	public static String getScoreUrl;
	public static String assetBaseUrl;
	public static String portalUrl;
	public static String saveUrl;
	public static String packageUrl;
	public static int tintRed;
	public static int tintGreen;
	public static int tintBlue;
	public static int tintAlpha;
	public static int slotA;
	public static int slotB;
	public static int slotC;
	public static int slotD;
	public static boolean debugMode;
	public static boolean soundOn;
	public static int scale;
	public static String carrierName;
	public static boolean premium;
	private static boolean[] unlockedFlags;

	/**
	 * These defaults are applied once when the class loads, and initUrls does not change them.
	 */
	static
	{
		tintRed = 240;
		tintGreen = 240;
		tintBlue = 240;
		tintAlpha = 240;
		debugMode = false;
		soundOn = true;
		scale = 1;
		carrierName = "NULLGWDOCOMO";
		premium = false;
		unlockedFlags = null;
	}

	public static void initUrls(String packageName)
	{
		int underscorePos = "frontier_android_enL".indexOf(0x5F);
		if(underscorePos != -1)
		{
			"frontier_android_enL".substring(0, underscorePos);
		}
		packageUrl = (new StringBuilder())
				.append("http://gamesite.example/")
				.append("j7hjT4ua")
				.append("//")
				.append("gm36").append('/')
				.append("frontier_android_enL")
				.append(".jar").toString();
		String fullUrl = packageUrl;
		// Cutting after the last slash drops the file name, leaving the package's directory as
		// baseUrl.
		int slashPos = fullUrl.lastIndexOf(0x2f);
		String baseUrl = fullUrl.substring(0, slashPos + 1);
		// Searching from index 7 skips past the scheme's double slash, so the next slash ends the
		// host; rootUrl is the scheme and host followed by a slash.
		int endPos = baseUrl.indexOf("/", 7);
		String rootUrl = baseUrl.substring(0, endPos) + "/";
		StringBuilder baseSb = new StringBuilder();
		baseSb.append(baseUrl);
		String base = baseSb.toString();
		// Each service address appends its own script name and the same query to the package
		// directory.
		registerUrl = (new StringBuilder()).append(base).append("regist.php?uid=").append(1).append("&sid=")
				.append("PL91").append("&pid=").append("36").toString();
		rankingUrl = (new StringBuilder()).append(base).append("ranking.php?uid=").append(1).append("&sid=")
				.append("PL91").append("&pid=").append("36").toString();
		submitScoreUrl = (new StringBuilder()).append(base).append("regist_score.php?uid=").append(1).append("&sid=")
				.append("PL91").append("&pid=").append("36").toString();
		getScoreUrl = (new StringBuilder()).append(base).append("get_score.php?uid=").append(1).append("&sid=")
				.append("PL91").append("&pid=").append("36").toString();
		assetBaseUrl = (new StringBuilder()).append(baseUrl).append("903").append('/').toString();
		portalUrl = (new StringBuilder()).append(rootUrl).append("?uid=").append(1).append("&sid=").append("PL91")
				.append("&from=").append("gm36").toString();
		saveUrl = (new StringBuilder()).append(baseUrl).append("save.php?uid=").append(1).append("&sid=")
				.append("PL91").append("&pid=").append("36").toString();
		// Rebuilds packageUrl with the same value assembled at the start.
		packageUrl = (new StringBuilder()).append("http://gamesite.example/").append("j7hjT4ua").append("//").append("gm36").append('/')
				.append("frontier_android_enL").append(".jar").toString();
		// The portal address built above is replaced by a language-specific one.
		if(Lang.isJapanese())
		{
			portalUrl = "http://gamesite.example/android/?pid=36&from=on50";
		}
		else
		{
			portalUrl = "http://gamesite.example/android/en/?pid=36&from=on50";
		}
	}

	/**
	 * Address of the licence check. The system property "licence.url" points it elsewhere (runs and
	 * tests point it at the stand-in licence server on this machine); otherwise registerUrl.
	 */
	public static String licenseUrl()
	{
		String url = System.getProperty("licence.url");
		// A set property wins even when it is empty, because only null falls back to registerUrl.
		return url != null ? url : registerUrl;
	}

	public static String toAssetName(String fileName)
	{
		String pngName = StringUtil.replace(fileName, ".gif", ".png");
		return StringUtil.replace(pngName, ".mld", ".ogg");
	}
}
