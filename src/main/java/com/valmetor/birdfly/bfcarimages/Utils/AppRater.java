/*
 * Decides on each call whether to ask the user to rate the app, keeping its counters in the
 * private "apprater" preferences. Every call counts a launch and records the first launch time.
 * The dialog appears once there have been at least 5 launches and 3 days have passed since the
 * first launch. It keeps appearing on later calls until Rate or No, thanks sets dontshowagain.
 */
package com.valmetor.birdfly.bfcarimages.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.valmetor.birdfly.bfcarimages.R;

public class AppRater
{
	public static final int DAYS_UNTIL_PROMPT = 3;
	public static final int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(final Context context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
			return;

		long launchCount = prefs.getLong("launch_count", 0) + 1;
		// The first call stores its own time as the first launch, and later calls keep that stored
		// value.
		long firstLaunch = prefs.getLong("date_firstlaunch", System.currentTimeMillis());
		prefs.edit().putLong("launch_count", launchCount).putLong("date_firstlaunch", firstLaunch).apply();
		// For example, the fifth call made three days after the first passes both tests; the 24L
		// keeps the millisecond arithmetic in long.
		if (launchCount < LAUNCHES_UNTIL_PROMPT || System.currentTimeMillis() < firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			return;

		// rate and never both stop the prompt; later leaves it for a later launch
		DialogInterface.OnClickListener done = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				prefs.edit().putBoolean("dontshowagain", true).apply();
				// Only Rate opens the store page; No, thanks just records the choice.
				if (which == DialogInterface.BUTTON_POSITIVE)
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
			}
		};
		new AlertDialog.Builder(context)
				.setTitle("Rate " + context.getString(R.string.app_name))
				.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", done)
				.setNeutralButton("Remind me later", null)
				.setNegativeButton("No, thanks", done)
				.show();
	}
}
