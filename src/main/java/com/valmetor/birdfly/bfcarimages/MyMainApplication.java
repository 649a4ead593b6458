/*
 * Sets up process-wide state at app start: default preferences, the image loader with memory and
 * disk caching, and the list of every wallpaper shipped under assets/wallpapers, which other
 * classes read through getInstance. getInstance returns null until onCreate has run. The server
 * info update starts only after the list is built.
 */
package com.valmetor.birdfly.bfcarimages;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valmetor.birdfly.bfcarimages.Model.Wallpaper;

import java.io.IOException;
import java.util.ArrayList;

public class MyMainApplication extends Application
{
	private static MyMainApplication mInstance;
	public SharedPreferences sharedPreferences;
	public ArrayList<Wallpaper> allWallpapersArrayList = new ArrayList<Wallpaper>();
	public int totalWalls;

	public static MyMainApplication getInstance()
	{
		return mInstance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mInstance = this;
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).build());

		try
		{
			for (String name : getAssets().list("wallpapers"))
				allWallpapersArrayList.add(new Wallpaper("assets://wallpapers/" + name));
		} catch (IOException e)
		{
			// A failed listing throws before the loop adds anything, so the list stays empty and
			// totalWalls is 0.
			e.printStackTrace();
		}
		totalWalls = allWallpapersArrayList.size();

		MyServerInfo.getInstance(this).update();
	}
}
