// Stand-in for the Google Mobile Ads SDK class of the same name (not served here): only the members the game calls.
package com.google.android.gms.ads;

/**
 * Size of an ad banner in dp. {@code BANNER} is the plain 320x50 banner.
 */
public final class AdSize
{
	public static final AdSize BANNER = new AdSize( 320, 50 );

	final int width;
	final int height;

	AdSize( int width, int height )
	{
		this.width = width;
		this.height = height;
	}
}
