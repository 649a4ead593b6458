/*
 * Drives ThumbImageActivity under Robolectric through its pages, page jumper, menu, ads and
 * lifecycle. Each test gets a fresh activity brought to the resumed state by setup. The
 * ImageLoader singleton is destroyed afterwards so the next test's application can initialise it
 * again. idleUntil spins the main looper until a condition holds, and page fetches a page's grid
 * through the pager adapter. Several checks rely on the AdView stub always reporting a failed
 * load, and on 22 wallpapers being shipped.
 */
package com.valmetor.birdfly.bfcarimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ThumbImageActivityTest
{
	ActivityController<ThumbImageActivity> controller;
	ThumbImageActivity activity;
	ShadowActivity shadow;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(ThumbImageActivity.class).setup();
		activity = controller.get();
		shadow = shadowOf(activity);
	}

	@After
	public void stopImageLoader()
	{
		ImageLoader.getInstance().destroy();
	}

	static void idleUntil(Callable<Boolean> done) throws Exception
	{
		// Up to 200 rounds of idling plus a 50 ms sleep (about 10 s) let background image loads
		// post to the main thread; the final assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !done.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.call());
	}

	GridView page(int position)
	{
		// Going through the pager adapter returns the fragment for that position, and the grid is
		// the thumbsGrid view inside its view.
		Fragment fragment = (Fragment) activity.pagerAdapter.instantiateItem(activity.mViewPager, position);
		return fragment.getView().findViewById(R.id.thumbsGrid);
	}

	@Test
	public void startsOnFirstPageOfAllShippedWallpapers() throws Exception
	{
		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		assertEquals(activity.getAssets().list("wallpapers").length, MyMainApplication.getInstance().totalWalls);
		// 22 wallpapers in pages of 9 make 3 pages; the jumper counts pages from 1 while the pager
		// counts from 0.
		assertEquals(3, activity.pagerAdapter.getCount());
		assertEquals(0, activity.mViewPager.getCurrentItem());
		assertEquals("1", activity.pageJumperEditText.getText().toString());
	}

	@Test
	public void pagesShowTheirThumbnailsAndTheLastOnlyTheRest() throws Exception
	{
		final GridView first = page(0);
		assertEquals(ThumbPageFragment.NUMBER_OF_THUMBS_PER_PAGE, first.getAdapter().getCount());
		// The wait lasts until the first cell holds a decoded image.
		idleUntil(() -> first.getChildCount() > 0 && ((ImageView) first.getChildAt(0)).getDrawable() != null);

		// Jumping without animation and then idling lets the pager create page 2 before it is
		// read.
		activity.mViewPager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		// The last page holds only the rest, 22 - 2 * 9 = 4 thumbs, starting at wallpaper index
		// 18.
		assertEquals(22 - 2 * ThumbPageFragment.NUMBER_OF_THUMBS_PER_PAGE, page(2).getAdapter().getCount());
		assertEquals(MyMainApplication.getInstance().allWallpapersArrayList.get(18), page(2).getAdapter().getItem(0));
	}

	@Test
	public void swipingTurnsPagesUpAndShowsTheSelectedPage()
	{
		// The grid's parent is the pager child for page 0, which is the view the RotateUp effect
		// turns.
		View first = (View) page(0).getParent();
		int width = activity.mViewPager.getWidth();
		assertTrue(width > 0);
		activity.mViewPager.beginFakeDrag();
		// Dragging left by a quarter width gives offset 0.25 on page 0, so it turns by -3.75
		// degrees about its top edge, with pivotY 0.
		activity.mViewPager.fakeDragBy(-width / 4);
		assertNotEquals(0f, first.getRotation(), 0.01f);
		assertEquals(0f, first.getPivotY(), 0.01f);
		activity.mViewPager.fakeDragBy(width / 4);
		// Dragging back to the start gives offset 0, where both pages stand straight again.
		assertEquals(0f, first.getRotation(), 0.01f);
		// Three quarters of a width followed by ending the drag settles on page 1, which the
		// jumper shows as 2.
		activity.mViewPager.fakeDragBy(-width * 3 / 4);
		activity.mViewPager.endFakeDrag();
		assertEquals(1, activity.mViewPager.getCurrentItem());
		assertEquals("2", activity.pageJumperEditText.getText().toString());
	}

	@Test
	public void jumperGoesToTypedPageClampedAndKeepsPageOnBadInput()
	{
		EditText jumper = activity.pageJumperEditText;
		jumper.performClick();
		assertTrue(jumper.isFocusable());
		// Clicking the jumper makes it editable and selects all its text, so typing replaces the
		// page number.
		assertEquals(jumper.getText().length(), jumper.getSelectionEnd() - jumper.getSelectionStart());

		jumper.setText("2");
		// GO jumps to the typed page (2 goes to index 1) and makes the jumper unfocusable again.
		// 99 is clamped to the last page and the text is rewritten to 3. Empty text leaves the
		// page unchanged.
		jumper.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(1, activity.mViewPager.getCurrentItem());
		assertFalse(jumper.isFocusable());
		jumper.setText("99");
		jumper.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(2, activity.mViewPager.getCurrentItem());
		assertEquals("3", jumper.getText().toString());
		jumper.setText("");
		jumper.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(2, activity.mViewPager.getCurrentItem());
	}

	@Test
	public void cacheItemsClearImageLoaderCaches() throws Exception
	{
		final ImageLoader loader = ImageLoader.getInstance();
		final String uri = MyMainApplication.getInstance().allWallpapersArrayList.get(0).uri;
		// Loading happens in the background, so the test waits until the first wallpaper is in
		// both caches.
		idleUntil(() -> !loader.getMemoryCache().keys().isEmpty() && DiskCacheUtils.findInCache(uri, loader.getDiskCache()) != null);
		assertEquals(6, shadow.getOptionsMenu().size());

		// Clearing the memory cache leaves the disk copy in place, and clearing the disk cache
		// then removes it.
		shadow.clickMenuItem(R.id.item_clear_memory_cache);
		assertTrue(loader.getMemoryCache().keys().isEmpty());
		assertNotNull(DiskCacheUtils.findInCache(uri, loader.getDiskCache()));
		shadow.clickMenuItem(R.id.item_clear_disc_cache);
		assertNull(DiskCacheUtils.findInCache(uri, loader.getDiskCache()));
	}

	@Test
	public void storeItemsOpenStoreLinksAndShareSendsTheLink()
	{
		String pkg = activity.getPackageName();
		shadow.clickMenuItem(R.id.menu_rateMe);
		// Robolectric records started intents without checking for a handler by default, so the
		// market: links are seen here.
		assertEquals("market://details?id=" + pkg, shadow.getNextStartedActivity().getDataString());
		shadow.clickMenuItem(R.id.menu_moreApps);
		assertEquals("market://search?q=pub:Birdfly", shadow.getNextStartedActivity().getDataString());

		shadow.clickMenuItem(R.id.menu_share);
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the app name followed by the web store link.
		assertEquals("BF Car Images http://play.google.com/store/apps/details?id=" + pkg, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void storeItemsFallBackToWebPagesWithoutAStoreApp()
	{
		ComponentName browser = new ComponentName("org.browser", "Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		web.addDataScheme("https");
		web.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With checkActivities on, starting an intent that nothing handles throws, so the activity
		// must fall back to the http(s) links the fake browser accepts.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadow.clickMenuItem(R.id.menu_rateMe);
		assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), shadow.getNextStartedActivity().getDataString());
		shadow.clickMenuItem(R.id.menu_moreApps);
		assertEquals("https://play.google.com/store/apps/developer?id=Birdfly", shadow.getNextStartedActivity().getDataString());
	}

	@Test
	public void privacyItemShowsTheShippedPolicy() throws Exception
	{
		shadow.clickMenuItem(R.id.menu_privacy);
		Intent intent = shadow.getNextStartedActivity();
		// The privacy intent is replayed into a PrivacyPolicy activity to check what its WebView
		// loads.
		Activity privacy = Robolectric.buildActivity(PrivacyPolicy.class, intent).setup().get();
		WebView web = privacy.findViewById(R.id.privacy_policy);
		assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
		assertNotNull(privacy.getAssets().open("privacy.html"));
	}

	@Test
	public void homeFinishes()
	{
		shadow.clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
		// Finishing through home is expected to apply the push_up_in enter transition.
		assertEquals(R.anim.push_up_in, shadow.getPendingTransitionEnterAnimationResourceId());
	}

	@Test
	public void bannerIsHiddenWhenNoAdLoads()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// The AdView stub posts a failed load, so after idling the listener has set the banner
		// GONE.
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void pausesAreCountedInPrefs()
	{
		// After the n-th pause the preference is expected to hold n - 1, e.g. 0 after the first
		// and 5 after the sixth; the -1 default would reveal a missing key.
		for (int expected = 0; expected <= 5; expected++)
		{
			controller.pause().resume();
			assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(activity).getInt("DetailBackCountKey", -1));
		}
	}

	@Test
	public void cancelledPlayServicesRecoveryFinishesWithToast()
	{
		// Cancelling the Play services recovery request must show a toast and finish the activity.
		activity.onActivityResult(ThumbImageActivity.REQUEST_CODE_RECOVER_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
		assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
