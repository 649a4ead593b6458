/*
 * Exercises MyServerInfo against a local HTTP server run as a python3 process from
 * stubs/apps_server.py. The application's own onCreate already calls update, so each test first
 * drains AsyncTask's serial executor. It then resets the MyServerInfo singleton by reflection and
 * points phpBaseUrl at the new server. Tests call update, drain the executor again, and read back
 * both the server's answers and the preferences MyServerInfo writes.
 */
package com.valmetor.birdfly.bfcarimages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MyServerInfoTest
{
	Process server;
	Application app = RuntimeEnvironment.getApplication();
	String appid = app.getPackageName();

	// lets the application's own update at start finish, then points a fresh MyServerInfo at a fresh server
	@Before
	public void startServer() throws Exception
	{
		waitForUpdates();
		int port;
		// Binding port 0 gets a free port number from the OS; the socket is closed so the server
		// process can bind that port.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		server = new ProcessBuilder("python3", "stubs/apps_server.py", "" + port).inheritIO().start();
		MyServerInfo.phpBaseUrl = "http://localhost:" + port + "/AppsRelated/android/";
		Field instance = MyServerInfo.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static mInstance makes getInstance create a fresh object instead of reusing
		// one from an earlier test.
		instance.set(null, null);
		// Polls up to 100 times, 50 ms apart (about 5 s), until the server answers; call gives an
		// empty string while connecting fails.
		for (int i = 0; i < 100 && call("get_version.php?appid=x").isEmpty(); i++)
			Thread.sleep(50);
	}

	@After
	public void stopServer()
	{
		server.destroy();
		ImageLoader.getInstance().destroy();
	}

	static void waitForUpdates() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this countdown runs only after
		// all AsyncTask work queued before it; the assert fails if that takes more than 60 s.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
	}

	static String call(String query)
	{
		try (InputStream in = new URL(MyServerInfo.phpBaseUrl + query).openStream())
		{
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e)
		{
			// Any failure, such as a refused connection or an HTTP error, gives an empty string.
			return "";
		}
	}

	SharedPreferences update() throws InterruptedException
	{
		MyServerInfo info = MyServerInfo.getInstance(app);
		info.update();
		waitForUpdates();
		// Reads the sharedPreferences field that MyServerInfo's update writes to.
		return info.sharedPreferences;
	}

	@Test
	public void newAppUploadsItsEntryAndAdProviders() throws Exception
	{
		// A first update for an app the server does not know is expected to register it at version
		// 1 with three ad providers, and to store no ad or suggestion entries locally.
		SharedPreferences prefs = update();
		assertEquals("1", call("get_version.php?appid=" + appid));
		assertEquals(3, new JSONObject(call("get_ads_in_json.php?appid=" + appid)).getJSONArray("adEntries").length());
		assertFalse(prefs.contains("adEntries"));
		assertFalse(prefs.contains("suggestionEntries"));
	}

	@Test
	public void newerServerVersionBringsAdEntriesAndSuggestions() throws Exception
	{
		// The server is seeded with version 2 and one admob entry before update. The client is
		// then expected to store the version, the ads, and a suggestion list whose first entry is
		// this app.
		JSONObject entry = new JSONObject().put("appid", appid).put("version", 2).put("appname", "Other").put("developername", "Birdfly");
		call("save_app.php?json=" + URLEncoder.encode(entry.toString(), "UTF-8"));
		String ads = "{\"adEntries\":[{\"appid\":\"" + appid + "\",\"type\":\"banner\",\"network\":\"admob\",\"preference\":1}]}";
		call("save_ads.php?json=" + URLEncoder.encode(ads, "UTF-8"));

		SharedPreferences prefs = update();
		assertEquals(2, prefs.getInt("version", 0));
		assertEquals("admob", new JSONObject(prefs.getString("adEntries", "{}")).getJSONArray("adEntries").getJSONObject(0).getString("network"));
		assertEquals(appid, new JSONObject(prefs.getString("suggestionEntries", "{}")).getJSONArray("suggestionEntries").getJSONObject(0).getString("s_appid"));
	}

	@Test
	public void noNetworkAsksNothing() throws Exception
	{
		// With no active network the server must never hear of the app, so get_version answers -1,
		// as for an app never registered.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		update();
		assertEquals("-1", call("get_version.php?appid=" + appid));
	}
}
