package ralrarex.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrarex.android.ui.IApplication;

/**
 * Container element for the Google Ads view
 *
 */
public final class AdContainer extends ViewGroup
{
    // ad unit ID given to the application from Google 
    private static String adUnitId = "YOUR_AD_UNIT_ID";

    /**
     * Set as soon as load() is called, before the posted task runs.
     */
    private boolean requested;

    public AdView adView;

    /**
     * Written by LoadListener, which sets loaded and loadedAt on its first callback only.
     */
    long loadedAt;
    boolean loaded;

    /**
     * -1 means not yet computed. The first result is reused for the life of the process.
     */
    private static int cachedSize = -1;

    /**
     * Returns the banner height in pixels (52dp scaled by pixel density)
     * 
     * @return the banner height in pixels
     */
    public static int getBannerHeight()
    {
        if( cachedSize == -1 )
        {
            WindowManager wm =
                (WindowManager)IApplication.getInstance().getSystemService( Context.WINDOW_SERVICE );
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics( metrics );
            // Converts 52 dp to pixels: density 2.0 gives 104 px, with the fraction truncated.
            cachedSize = (int)(52.0f * metrics.density);
        }
        return cachedSize;
    }

    /**
     * AdContainer constructor
     *
     * @param activity Android activity
     */
    public AdContainer( Activity activity )
    {
        // Uses AdSize.BANNER and the class-level ad unit ID.
        this( activity, AdSize.BANNER, adUnitId );
    }

    /**
     * AdContainer constructor
     *
     * @param activity Android activity
     * @param size Ad view size
     * @param adUnit Ad unit ID
     */
    private AdContainer( Activity activity, AdSize size, String adUnit )
    {
        super( activity );
        
        adView = new AdView( activity );
        adView.setAdUnitId( adUnit );
        adView.setAdSize( size );
    }

    /**
     * Requests adView load
     */
    public final void load()
    {
        requested = true;
        // The load happens later on the application's handler, not inside this call.
        IApplication.getInstance().getHandler().post( new LoadTask( this ) );
    }

    public final boolean isRequested()
    {
        return requested;
    }

    public final boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Overridden method to wrap with try-catch and suppress exceptions
     *
     * @param canvas The canvas to draw on
     */
    @Override
    protected final void dispatchDraw( Canvas canvas )
    {
        try
        {
            // Any Throwable from drawing the ad is swallowed so it cannot break the rest of the
            // frame.
            super.dispatchDraw( canvas );
        }
        catch( Throwable t )
        {
        }
    }

    /**
     * Overridden method to wrap with try-catch and suppress exceptions
     *
     * @param canvas The canvas to draw on
     * @param child The child-view to be drawn
     * @param drawingTime Long of drawing time
     */
    @Override
    protected final boolean drawChild( Canvas canvas, View child, long drawingTime )
    {
        // Returns true if the child draw throws.
        boolean result = true;
        try
        {
            result = super.drawChild( canvas, child, drawingTime );
        }
        catch( Throwable t )
        {
        }
        return result;
    }

    /**
     * Overridden layout method
     *
     * @param changed whether the layout changed
     * @param left left side x coordinate
     * @param top top y coordinate
     * @param right right side x coordinate
     * @param bottom bottom y coordinate
     */
    @Override
    protected final void onLayout( boolean changed, int left, int top, int right, int bottom )
    {
        if( getChildCount() > 0 )
        {
            getChildAt( 0 ).layout( 0, 0, right - left, bottom - top );
        }
    }

    /**
     * Overridden onMeasure method
     *
     * @param widthMeasureSpec Width spec
     * @param heightMeasureSpec Height spec
     */
    @Override
    public final void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        IApplication app = IApplication.getInstance();
        int gameHeight = app.getGameHeight();
        // Shown only when the screen is taller than the game area. INVISIBLE still keeps its
        // layout space, unlike GONE.
        if( app.getScreenHeight() > gameHeight )
        {
            setVisibility( View.VISIBLE );
        }
        else
        {
            setVisibility( View.INVISIBLE );
        }
    }

}
