package ralrarex.android.ads;

// AdMob: loads the ad of a container on the application's handler
final class LoadTask implements Runnable
{
    final AdContainer container;

    LoadTask( AdContainer _container )
    {
        container = _container;
    }

    public final void run()
    {
        // The ad view becomes the container's only child, then the listener hears of the loaded ad.
        if( container.adView.getParent() == null )
        {
            container.addView( container.adView );
        }
        container.adView.setAdListener( new LoadListener( this ) );
        container.adView.loadAd();
    }
}
