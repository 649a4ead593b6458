/*
 * Shows the bundled privacy.html page from the app's assets in a WebView that fills this
 * activity's layout.
 */
package com.valmetor.birdfly.bfcarimages;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class PrivacyPolicy extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy_policy);

		
		WebView thePrivacyWebView = (WebView) findViewById(R.id.privacy_policy) ;
		thePrivacyWebView.loadUrl("file:///android_asset/privacy.html");
		
	}

}
