// Stand-in for Google Mobile Ads' InterstitialAd: no ad network is here, so none is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void loadAd(AdRequest request)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	/**
	 * Shows nothing, unlike the real interstitial.
	 */
	public void show()
	{
	}
}
