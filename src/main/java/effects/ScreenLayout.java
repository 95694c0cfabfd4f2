package effects;

import app.game.Screen;

/**
 * How the game area sits on the device screen.
 */
public final class ScreenLayout
{
	protected static ScreenLayout instance;

	private ScreenLayout()
	{
	}

	public static ScreenLayout getInstance()
	{
		if( instance == null )
		{
			instance = new ScreenLayout();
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
