package effects;

import java.util.Vector;

import ralrarex.android.scene.Layer;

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

}
