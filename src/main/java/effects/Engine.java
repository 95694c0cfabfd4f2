package effects;

import game.GameState;
import ralrarex.android.filter.Filter;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;

/**
 * Drawing helper of the map screen: tiled backgrounds.
 */
public final class Engine
{
	private Engine()
	{
	}

	/**
	 * Fills the rectangle x, y, w, h with copies of sprite id of the UI sheet (frame given),
	 * side by side from the top-left corner, faded by the filter's alpha.
	 */
	public static void drawBackground( Graphics g, int id, int x, int y, int w, int h, int frame, Filter filter )
	{
		SpriteSet sheet = GameState.getInstance().sprites;
		if( sheet == null || id >= sheet.animations.length )
		{
			return;
		}
		Sprite sprite = sheet.animations[id];
		int[] bounds = sprite.getBounds( frame % sprite.getFrameCount() );
		int stepX = Math.max( bounds[2], 1 );
		int stepY = Math.max( bounds[3], 1 );
		if( filter.alpha < 255 )
		{
			g.setBlend( 1, filter.alpha, 255 - filter.alpha );
		}
		for( int ty = y; ty < y + h; ty += stepY )
		{
			for( int tx = x; tx < x + w; tx += stepX )
			{
				sprite.draw( g, tx - bounds[0], ty - bounds[1], sheet.palette, frame % sprite.getFrameCount() );
			}
		}
		g.setBlend( 0, 0xff, 0 );
	}
}
