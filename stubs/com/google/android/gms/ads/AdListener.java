// Stand-in for the Google Mobile Ads SDK class of the same name (not served here): only the members the game calls.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad view. {@code onAdLoaded()} is called when an ad has loaded.
 */
public abstract class AdListener
{
	public AdListener()
	{
	}

	public void onAdLoaded()
	{
	}
}
