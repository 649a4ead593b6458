/*
 * Checks the rating prompt that ThumbImageActivity is expected to raise through app_launched when
 * it starts, run under Robolectric. launch seeds the apprater preferences with a launch count and
 * a first launch some days back, then starts the activity, whose start counts one more launch.
 * Tests then press dialog buttons and call app_launched again to see whether the prompt returns.
 */
package com.valmetor.birdfly.bfcarimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.birdfly.bfcarimages.Utils.AppRater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest
{
	@After
	public void stopImageLoader()
	{
		// Destroying the loader singleton lets the next test's application start initialise it
		// afresh.
		ImageLoader.getInstance().destroy();
	}

	ThumbImageActivity launch(int launches, int days)
	{
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		// Days are converted to milliseconds in long arithmetic.
		prefs.edit().putLong("launch_count", launches).putLong("date_firstlaunch", System.currentTimeMillis() - days * 24L * 60 * 60 * 1000).apply();
		return Robolectric.buildActivity(ThumbImageActivity.class).setup().get();
	}

	static void click(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		// Dialog button handlers run through the main looper's queue, so the looper is idled
		// before results are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noPromptBeforeBothThresholds()
	{
		// The first case has enough days, but the start is only the first launch; the second has
		// enough launches (six, counting this start), but no time has passed.
		launch(0, AppRater.DAYS_UNTIL_PROMPT);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch(AppRater.LAUNCHES_UNTIL_PROMPT, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rateOpensTheStorePageAndStopsThePrompt()
	{
		// Seeding four launches makes this start the fifth, exactly at both thresholds.
		ThumbImageActivity activity = launch(AppRater.LAUNCHES_UNTIL_PROMPT - 1, AppRater.DAYS_UNTIL_PROMPT);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
		ShadowAlertDialog.reset();
		// dontshowagain is now set, so a direct call returns before counting.
		AppRater.app_launched(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterAsksAgainAndNeverDoesNot()
	{
		ThumbImageActivity activity = launch(AppRater.LAUNCHES_UNTIL_PROMPT, AppRater.DAYS_UNTIL_PROMPT);
		// The neutral button has no listener, so nothing is stored and the next call, past both
		// thresholds, prompts again; No, thanks then sets the flag.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		ShadowAlertDialog.reset();
		AppRater.app_launched(activity);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		click(again, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(again.isShowing());
		ShadowAlertDialog.reset();
		AppRater.app_launched(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
