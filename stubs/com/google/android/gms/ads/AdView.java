// Stand-in for the Google Mobile Ads SDK class of the same name (not served here): only the members the game calls.
// It makes no network call: it draws a plain banner that says it is an ad, and loadAd() reports a loaded ad at once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A plain view in place of the ad banner.
 */
public final class AdView extends View
{
	private String adUnitId;
	private AdSize adSize;
	private AdListener listener;
	private boolean loaded;
	private final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );

	public AdView( Activity activity )
	{
		super( activity );
	}

	public void setAdUnitId( String id )
	{
		adUnitId = id;
	}

	public void setAdSize( AdSize size )
	{
		adSize = size;
	}

	public void setAdListener( AdListener l )
	{
		listener = l;
	}

	/**
	 * Shows the stand-in banner and tells the listener that an ad loaded.
	 */
	public void loadAd()
	{
		loaded = true;
		invalidate();
		if( listener != null )
		{
			listener.onAdLoaded();
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		if( !loaded )
		{
			return;
		}
		int w = getWidth(), h = getHeight();
		paint.setStyle( Paint.Style.STROKE );
		paint.setColor( Color.rgb( 255, 200, 0 ) );
		paint.setStrokeWidth( 2 );
		canvas.drawRect( 1, 1, w - 1, h - 1, paint );
		paint.setStyle( Paint.Style.FILL );
		paint.setColor( Color.WHITE );
		paint.setTextSize( h * 0.35f );
		paint.setTextAlign( Paint.Align.CENTER );
		canvas.drawText( "AD BANNER (stand-in " + adSize.width + "x" + adSize.height + ")", w / 2f, h / 2f + h * 0.12f, paint );
	}
}
