package effects;

import app.game.Screen;

/**
 * How the game area sits on the device screen.
 */
public final class AppConfig
{
	protected static AppConfig instance;

	private AppConfig()
	{
	}

	public static AppConfig getInstance()
	{
		if( instance == null )
		{
			instance = new AppConfig();
		}
		return instance;
	}

	// 2 = wider than 240 (the 240 area is centred), 1 = only taller than 240, 0 = 240x240
	public final int getLayoutMode()
	{
		if( Screen.getWidth() > 240 )
		{
			return 2;
		}
		return Screen.getHeight() > 240 ? 1 : 0;
	}
}
