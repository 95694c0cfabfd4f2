package effects;

import java.util.Vector;

import game.GameState;
import ralrarex.android.scene.Layer;
import ralrarex.android.ui.Graphics;

/**
 * Shared list of live effects, created on the first getInstance() call.
 */
public final class EffectRegistry
{
	// singleton EffectRegistry instance object variable
	protected static EffectRegistry instance;

	
	public Vector items;
	
	/**
	 * Singleton constructor
	 */
	private EffectRegistry()
	{
		items = new Vector();
	}
	
	/**
	 * Returns the EffectRegistry singleton instance
	 */
	public static EffectRegistry getInstance()
	{
		if( instance != null )
		{
			return instance;
		}
		instance = new EffectRegistry();
		return instance;
	}
	
	/**
	 * Removes the effect at the given index
	 */
	public final void removeAt(int i)
	{
		items.removeElementAt(i);
	}
	
	/**
	 * Adds an effect
	 */
	public final void add( Effect object )
	{
		items.add(object);
	}
	
	// 指定したhostに属するエフェクトを除去する
	public final void removeFor( Layer host )
	{
		int i;
		// Walks backwards so a removal does not shift elements still to be checked. Hosts are
		// matched by reference.
		for( i = items.size() - 1; i >= 0; i-- )
		{
			if( ((Effect)items.elementAt(i)).host == host )
			{
				removeAt( i );
			}
		}
	}

	/**
	 * Creates an effect on host at x, y and adds it; it shows from the next draw on.
	 */
	public final Effect spawn( Layer host, int kind, float x, float y, Object payload )
	{
		Effect effect = new Effect( host, kind, x, y, null, payload );
		add( effect );
		return effect;
	}
	
	/**
	 * Payload of a kind 0 effect: the UI sheet's arrow (sprite 0 for direction 2, else 1) as
	 * {image, {width, height, sx, sy, sw, sh}}.
	 */
	public static Object[] arrowPayload( int direction )
	{
		GameState state = GameState.getInstance();
		int[] f = state.sprites.animations[direction == 2 ? 0 : 1].getPart( 0, 0 );
		return new Object[] { state.sprites.palette[f[1]], new float[] { f[4], f[5], f[2], f[3], f[4], f[5] } };
	}
	
	// 毎フレーム呼ぶ。終了したエフェクトを除去する
	public final void update()
	{
		int i;
		// Walks backwards for the same reason as removeFor.
		for( i = items.size() - 1; i >= 0; i-- )
		{
			if( ((Effect)items.elementAt(i)).update() )
			{
				removeAt( i );
			}
		}
	}
	
	// 指定したhostに属するエフェクトを描画する
	public final void draw( Graphics graphics, Layer host )
	{
		int i;
		for( i = 0; i < items.size(); i++ )
		{
			Effect effect = (Effect)items.elementAt(i);
			if( effect.host == host )
			{
				effect.draw( graphics );
			}
		}
	}
}
