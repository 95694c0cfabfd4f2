package ralrarex.android.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;

/**
 * The game's Activity as the framework sees it: the running instance, its handler and the sizes of
 * the screen and of the game area.
 */
public abstract class IApplication extends Activity
{
	private static IApplication instance;

	private Handler handler;

	/**
	 * Pixels per game pixel, and the heights in pixels of the game area and of the whole screen.
	 */
	protected int scale = 1, gameHeight, screenHeight;

	protected IApplication()
	{
		instance = this;
	}

	public static IApplication getInstance()
	{
		return instance;
	}

	/**
	 * "Platform" gives the system name and version, e.g. "Android 15".
	 */
	public static String getProperty( String key )
	{
		if( "Platform".equals( key ) )
		{
			return "Android " + Build.VERSION.RELEASE;
		}
		return System.getProperty( key, "" );
	}

	public Handler getHandler()
	{
		if( handler == null )
		{
			handler = new Handler( getMainLooper() );
		}
		return handler;
	}

	public int getGameHeight()
	{
		return gameHeight;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public boolean isLargeScreen()
	{
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Two or more pixels per game pixel.
	 */
	public boolean isHighResolution()
	{
		return scale >= 2;
	}

	/**
	 * The ad banner sits under the game area, so the game does not reach the bottom of the screen.
	 */
	public boolean needsOffset()
	{
		return screenHeight > gameHeight;
	}
}
