/*
 * Renders the app's first screen off-device for a visual check. It starts the launcher activity,
 * lets the main looper run so images and the ad callback land, then draws the window's decor view
 * into a bitmap.
 */
package com.valmetor.birdfly.bfcarimages;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the app as a phone would (the manifest's application, then the launcher activity) and writes its screen to target/screen.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// Nothing in this test starts a server on port 8000.
		MyServerInfo.phpBaseUrl = "http://localhost:8000/AppsRelated/android/";
		ThumbImageActivity activity = Robolectric.buildActivity(ThumbImageActivity.class).setup().get();
		// About 5 s of idling in 50 ms steps gives background image loads time to post their
		// results to the main thread.
		for (int i = 0; i < 100; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View screen = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes drawing produce real pixels; the decor view has its laid-out
		// size because setup took the activity through resume.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getTitle() + ": page " + activity.pageJumperEditText.getText() + " of " + activity.pagerAdapter.getCount() + ", screen in target/screen.png");
	}
}
