/*
 * On a successful ad load, paints the owning container's ad view black and, on the first load
 * only, marks the container as loaded and records the time.
 */
package ralrarex.android.ads;

import android.graphics.Color;

import com.google.android.gms.ads.AdListener;

// AdMob: adView load listener
final class LoadListener extends AdListener
{
    final LoadTask owner;
    
    LoadListener( LoadTask _owner )
    {
        owner = _owner;
    }

    @Override
    public final void onAdLoaded()
    {
        owner.container.adView.setBackgroundColor( Color.BLACK );
        // Later loads leave the first loadedAt in place and only reset the background.
        if( !owner.container.loaded )
        {
            owner.container.loaded = true;
            owner.container.loadedAt = System.currentTimeMillis();
        }
	}
}
