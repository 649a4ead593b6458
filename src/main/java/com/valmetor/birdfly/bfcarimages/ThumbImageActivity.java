/*
 * Shows all wallpapers as pages of thumbnails in a JazzyViewPager, with a page-number box for
 * jumping, a banner ad and an options menu. The page count and each page's slice come from
 * MyMainApplication's totalWalls and allWallpapersArrayList, cut into chunks of
 * ThumbPageFragment.NUMBER_OF_THUMBS_PER_PAGE. A pause counter stored under "DetailBackCountKey"
 * is raised on every onPause and starts loading an interstitial once it reaches 4. onResume shows
 * a loaded interstitial once the count exceeds 4, then resets the count. The banner is paused,
 * resumed and destroyed along with the activity.
 */
package com.valmetor.birdfly.bfcarimages;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetor.birdfly.bfcarimages.Model.Wallpaper;
import com.valmetor.birdfly.bfcarimages.Utils.AppRater;
import com.valmetor.birdfly.bfcarimages.zoomablePager.JazzyViewPager;

import java.util.ArrayList;

public class ThumbImageActivity extends FragmentActivity
{
	JazzyViewPager mViewPager;
	EditText pageJumperEditText;
	ThumbsPagerAdapter pagerAdapter;
	Animation animTranslate, animAlpha, animRotate, animScale;
	private AdView _adView = null;
	/**
	 * Taken from the application instance when the activity object is constructed, before onCreate
	 * runs.
	 */
	SharedPreferences prefs = MyMainApplication.getInstance().sharedPreferences;
	/**
	 * Working copy of the stored pause counter; it is reloaded from prefs before each use.
	 */
	private int detailBackCount = -1;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_thumb_image);

		_adView = (AdView) findViewById(R.id.adView);
		// The listener is set before the first load so it receives that load's callbacks.
		_adView.setAdListener(new GoogleAdListener(this, _adView));
		requestGoogleAd(_adView);

		setTitle(getResources().getString(R.string.app_name));

		pagerAdapter = new ThumbsPagerAdapter();

		mViewPager = (JazzyViewPager) findViewById(R.id.pager);
		mViewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.RotateUp);
		// Keeps one page on each side of the current page alive.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setAdapter(pagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(int position)
			{
				EditText pageJumper = (EditText) findViewById(R.id.pageJumper);
				// Pager positions are 0-based, while the box shows 1-based page numbers.
				pageJumper.setText(Integer.toString(position + 1));
			}
		});

		animTranslate = AnimationUtils.loadAnimation(this, R.anim.anim_translate);
		animAlpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);
		animScale = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
		animRotate = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
		pageJumperEditText = (EditText) findViewById(R.id.pageJumper);
		pageJumperEditText.setText("1");
		setupButtonActions();

		// RATING
		AppRater.app_launched(ThumbImageActivity.this);

	}

	private void requestGoogleAd(AdView _adView)
	{
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		AdRequest adRequest = adRequestBuilder.build();
		_adView.loadAd(adRequest);
	}

	private void setupButtonActions()
	{

		// Tapping makes the box editable with its text selected; the GO action makes it
		// non-focusable again, so it can only be edited after a tap.
		pageJumperEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EditText clickedET = (EditText) v;
				clickedET.setFocusable(true);
				clickedET.setFocusableInTouchMode(true);
				clickedET.selectAll();
				clickedET.setCursorVisible(true);
			}
		});

		pageJumperEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				// Only the GO action is handled; other actions return false so the system can
				// handle them.
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					int max = pagerAdapter.getCount();
					int number;
					try
					{
						number = Integer.parseInt(v.getText().toString());
					} catch (NumberFormatException e)
					{
						// empty or unparsable input keeps the current page
						number = mViewPager.getCurrentItem() + 1;
					}
					// Caps the number at the page count; for example, with 5 pages a typed 9
					// becomes page 5.
					int pageNum = number < max ? number : max;

					EditText pageJumper = (EditText) v;
					pageJumper.setFocusable(false);
					pageJumper.setFocusableInTouchMode(false); // user touches widget on phone with touch screen
					pageJumper.setCursorVisible(false);

					mViewPager.setCurrentItem(pageNum - 1, true); // -1 as the 0th pos by convention is the first page
					((InputMethodManager) ThumbImageActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * Returns the wallpapers for one page. For example, with 12 per page and 30 walls, position 2
	 * gives min 24 and max 35, clamped to 29, which is six items. The subList is copied into a new
	 * list so the page does not keep a view of the shared list.
	 */
	public ArrayList<Wallpaper> arrayListForPosition(int position)
	{
		int min = position * ThumbPageFragment.NUMBER_OF_THUMBS_PER_PAGE;
		int max = min + ThumbPageFragment.NUMBER_OF_THUMBS_PER_PAGE - 1;
		int lastWallIndex = MyMainApplication.getInstance().totalWalls - 1;
		if (max > lastWallIndex)
			max = lastWallIndex;
		ArrayList<Wallpaper> holdingThumbs = new ArrayList<Wallpaper>(MyMainApplication.getInstance().allWallpapersArrayList.subList(min, max + 1));
		return holdingThumbs;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.thumbimage, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.item_clear_memory_cache:
			// Clears only the in-memory image cache; the disc cache below is a separate action.
			ImageLoader.getInstance().clearMemoryCache();
			return true;
		case R.id.item_clear_disc_cache:
			ImageLoader.getInstance().clearDiscCache();
			return true;
		case android.R.id.home:
			finish();
			// finish happens before overridePendingTransition so the custom animation applies to
			// this exit.
			overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out); // animation of transition of going ahead to next screen for Back case
			return true;

		case R.id.menu_rateMe:
			final String appPackageName = getPackageName();
			try
			{
				// Tries the store app's market scheme first and falls back to the web page when no
				// app can handle it.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
			}
			return true;

		case R.id.menu_moreApps:
			String developer = getString(R.string.developer_name);
			try
			{
				// Same fallback as above, this time for the developer's page.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + developer)));
			} catch (ActivityNotFoundException anfe)
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + developer)));
			}
			return true;

		case R.id.menu_privacy:
			startActivity( new Intent(ThumbImageActivity.this,PrivacyPolicy.class));
			return true;

		case R.id.menu_share:
			try
			{
				String link = "http://play.google.com/store/apps/details?id=" + getPackageName();
				String text = getString(R.string.app_name) + " " + link;
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				// The chooser lets the user pick the sharing app; any failure is only logged.
				startActivity(Intent.createChooser(i, getString(R.string.menu_share)));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return true;

		default:
			return false;
		}
	}

	@Override
	protected void onPause()
	{
		_adView.pause();
		// Every pause advances the interstitial counter, so leaving the screen for any reason
		// counts.
		createInterstitialIfNecessary();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		_adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The banner is resumed and re-requested only when Play Services is available. It is made
		// visible only when a data connection also exists, and any exception is ignored.
		if (checkPlayServices())
		{
			if (checkDataConnection())
				_adView.setVisibility(View.VISIBLE);
			try
			{
				_adView.resume();
				requestGoogleAd(_adView);
			} catch (Exception e)
			{
			}
		}
		// Runs even when Play Services is unavailable; it only acts if an interstitial has already
		// loaded.
		showInterstitial();
	}

	public class ThumbsPagerAdapter extends FragmentStatePagerAdapter
	{
		public ThumbsPagerAdapter()
		{
			super(getSupportFragmentManager());
		}

		/**
		 * Builds the fragment for one page from its slice and returns null when the slice is
		 * empty; any exception is rethrown unchecked.
		 */
		@Override
		public ThumbPageFragment getItem(int position)
		{
			try
			{
				ArrayList<Wallpaper> holdingThumbs = arrayListForPosition(position);
				if (holdingThumbs.size() < 1)
					return null;
				ThumbPageFragment fragment = ThumbPageFragment.newInstance(position, holdingThumbs);
				return fragment;

			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Object obj = super.instantiateItem(container, position);
			((JazzyViewPager) container).setObjectForPosition(obj, position);
			return obj;
		}

		@Override
		public int getCount()
		{
			// Ceiling division; for example, 30 walls at 12 per page give 2 remainder 6, so 3
			// pages.
			int total = MyMainApplication.getInstance().totalWalls;
			int pages = total / ThumbPageFragment.NUMBER_OF_THUMBS_PER_PAGE;
			if (total % ThumbPageFragment.NUMBER_OF_THUMBS_PER_PAGE != 0)
				pages++;
			return pages;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private boolean checkDataConnection()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Requires the active network to be both available and connected.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())
			return true;
		else
			return false;
	}

	// GOOGLE PLAY SERVICES
	static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

	/**
	 * For a recoverable error it shows the Play Services dialog, whose result returns to
	 * onActivityResult under request code 1001; otherwise it shows a toast. Any failure returns
	 * false.
	 */
	private boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				showErrorDialog(resultCode);
			} else
			{
				Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	void showErrorDialog(int code)
	{
		GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_RECOVER_PLAY_SERVICES:
			// Cancelling the recovery dialog closes this activity.
			if (resultCode == RESULT_CANCELED)
			{
				Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
				finish();
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private InterstitialAd mInterstitialAd;

	/**
	 * Trace with no stored key: -1 stores 0, and the increment stores 0 again. Later pauses store
	 * 1, 2, 3 and 4; the pause that reads 4 marks the interstitial as due and stores 5. If no
	 * interstitial has loaded, each further pause stays due and keeps counting.
	 */
	private void createInterstitialIfNecessary()
	{
		detailBackCount = prefs.getInt("DetailBackCountKey", -1);

		boolean interstitialDue = false;
		if (detailBackCount == -1)
			prefs.edit().putInt("DetailBackCountKey", 0).apply();
		else if (detailBackCount >= 4)
			interstitialDue = true;
		detailBackCount++;
		prefs.edit().putInt("DetailBackCountKey", detailBackCount).apply();

		// A loaded interstitial is kept and reused rather than replaced.
		if (interstitialDue && (mInterstitialAd == null || !mInterstitialAd.isLoaded()))
			createInterstitial();

	}

	private void createInterstitial()
	{
		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(MyMainApplication.getInstance());
		mInterstitialAd.setAdUnitId(MyMainApplication.getInstance().getString(R.string.admob_interstitial_id));

		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.build();
		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Returns true whenever the count is past 4, even when nothing is shown. The count resets to 0
	 * only after an interstitial is actually shown.
	 */
	private boolean showInterstitial()
	{
		detailBackCount = prefs.getInt("DetailBackCountKey", -1);
		if (detailBackCount <= 4)
			return false;

		if (mInterstitialAd != null && mInterstitialAd.isLoaded())
		{
			mInterstitialAd.show();
			detailBackCount = 0;
			prefs.edit().putInt("DetailBackCountKey", detailBackCount).apply();
		}
		return true;
	}
}
