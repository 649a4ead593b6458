/*
 * Keeps the banner shown only while it has an ad: a successful load makes it visible, and a failed
 * load sets it GONE, so it takes no layout space.
 */
package com.valmetor.birdfly.bfcarimages;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class GoogleAdListener extends AdListener
{
	AdView adView;

	public GoogleAdListener(Context context, AdView adView)
	{
		this.adView = adView;
	}

	@Override
	public void onAdLoaded()
	{
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdFailedToLoad(int errorCode)
	{
		adView.setVisibility(View.GONE);
	}
}
