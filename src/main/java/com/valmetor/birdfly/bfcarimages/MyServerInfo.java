/*
 * Fetches this app's ad setup and the developer's app suggestions from a remote PHP endpoint and
 * caches the JSON text in the default SharedPreferences. When the server asks for it, it uploads
 * the app's local ad setup instead. update() seeds a local "version" of 1 if none is stored, then
 * starts UpdateTask, whose doInBackground makes every network call off the main thread. The task
 * first refreshes suggestions at most once an hour, then reads a remote version number that picks
 * between doing nothing, uploading, or downloading ad entries. Every request goes through
 * doPostOperation, which yields an empty string on a non-200 reply or an early failure, so callers
 * check length and JSON validity before saving anything.
 */
package com.valmetor.birdfly.bfcarimages;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServerInfo {
    /**
     * Prefix for every endpoint; each request appends a script name and its query string.
     */
    public static String phpBaseUrl = "http://apps-server.example/AppsRelated/android/";
    /**
     * Store page prefix; localAppJson appends the package name to build the app's link.
     */
    public static String appsBaseLink = "https://play.google.com/store/apps/details?id=";

    /**
     * Preference key holding the minute count, since the epoch, of the last successful suggestions
     * fetch.
     */
    private final static String timeKey4Suggestions = "seggestionsTimeKey";

    /**
     * Minimum gap between suggestion downloads, compared against minutesPass in doInBackground.
     */
    private static final int minutesBetweenSuggestionsRequest = 60;

    /**
     * Joins the developer name and the store name into the developer_store_id query value.
     */
    public static final String storeSeparator = "..";
    /**
     * Wraps the array in the uploaded ads JSON; the same text is used as the preference key for
     * downloaded ad entries.
     */
    public static final String adEntriesJsonKey = "adEntries";
    /**
     * doInBackground uses its length to set the minimum size of an acceptable suggestions
     * response.
     */
    public static final String suggestionEntriesJsonKey = "suggestionEntries";

    public Context theContext = null;

    public SharedPreferences sharedPreferences = null;

    // Singleton
    private static MyServerInfo mInstance = null;

    /**
     * Creates the shared instance on first call; the context passed on later calls is ignored, so
     * the first caller's context is kept.
     */
    public static MyServerInfo getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MyServerInfo(context);
        }
        return mInstance;
    }

    /**
     * Also public, so separate instances can be made; each one reads the default preferences of
     * the context it is given.
     */
    public MyServerInfo(Context context) {
        theContext = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(theContext);
    }

    // ---------------------------------------------------------------------------------
    class AppEntry {
        /**
         * Key names of the single app record that localAppJson builds for upload.
         */
        public static final String appid = "appid";
        public static final String version = "version";
        public static final String appname = "appname";
        public static final String developername = "developername";
        public static final String applink = "applink";
    }

    /**
     * Key names of each ad record that createAdEntry builds.
     */
    class AdEntry {
        public static final String appid = "appid";
        public static final String type = "type";
        public static final String network = "network";
        public static final String preference = "preference";
    }

    /**
     * Allowed values for the ad record's type field.
     */
    class AdType {
        public static final String banner = "banner";
        public static final String interstitial = "interstitial";
        public static final String nativeAd = "native";
    }

    /**
     * Network names placed in the ad record's network field.
     */
    class AdNetwork {
        public static final String noNetwork = "noNetwork";
        public static final String admob = "admob";
        public static final String avocarrot = "avocarrot";

    }

    /**
     * Field names of a suggestion record.
     */
    class SuggestionsEntry {
        public static final String developer_store_id = "developer_store_id";
        public static final String s_appid = "s_appid";
        public static final String s_appname = "s_appname";
        public static final String s_appicon_address = "s_appicon_address";

    }

    // ---------------------------------------------------------------------------------

    public void update() {
        // Seeding 1 makes the stored value match the default of later getInt calls, so an ad
        // download needs a remote version of at least 2.
        if (!sharedPreferences.contains("version"))
            sharedPreferences.edit().putInt("version", 1).apply();
        // An AsyncTask instance can run only once, so each call creates a new task.
        new UpdateTask().execute();

    }

    class UpdateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Becomes true only when suggestions or ad entries were actually saved.
            boolean gotNewData = false;
            // With no connected network the whole refresh is skipped and the task reports false.
            if (isNetworkAvailable()) {
                int oldVersion = sharedPreferences.getInt("version", 1);
                // getRemoteVersion returns 0 when the request or number parsing fails.
                int newVersion = getRemoteVersion();

                // remote version: 0 = no valid remote data, -1 = send the local data to the server,
                // higher than the local one = download the ad entries and save them in sharedPreferences
                long curTime = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
                // Stays 0 on first run, so the first fetch then depends only on whether cached
                // suggestions are missing.
                long minutesPass = 0;
                if (!sharedPreferences.contains(timeKey4Suggestions)) {
                    // commit writes synchronously, which is acceptable here on the background
                    // thread.
                    sharedPreferences.edit().putLong(timeKey4Suggestions, curTime).commit();
                } else {
                    // Math.abs counts a clock moved backwards as elapsed time too; for example,
                    // stored 1000 and now 1075 give 75, which reaches 60 and triggers a fetch.
                    minutesPass = Math.abs(curTime
                            - sharedPreferences.getLong(timeKey4Suggestions, 0));
                }
                if (!sharedPreferences.contains("suggestionEntries")
                        || minutesPass >= minutesBetweenSuggestionsRequest) {

                    String remoteSuggestionEntriesJsonString = getRemoteJsonSuggestionEntries();
                    Log.e("Robin", "Got remoteJsonSuggestionEntriesString=" + remoteSuggestionEntriesJsonString);
                    // The response must be longer than 17 + 10 = 27 characters and parse as JSON;
                    // the timestamp moves only on success, so a failed fetch is retried on the
                    // next run.
                    if (remoteSuggestionEntriesJsonString.length() > (suggestionEntriesJsonKey).length() + 10 &&
                            isJSONValid(remoteSuggestionEntriesJsonString)) {
                        sharedPreferences.edit().putString("suggestionEntries", remoteSuggestionEntriesJsonString).apply();
                        sharedPreferences.edit().putLong(timeKey4Suggestions, curTime).commit();
                        gotNewData = true;
                    }
                }


                // This check comes after the suggestions step, so suggestions can still refresh
                // when the version request failed.
                if (newVersion == 0)// no valid remote data
                    return false;

                // A -1 triggers the upload; the task's result stays whatever the suggestions step
                // set.
                if (newVersion == -1) {
                    sendLocalTableEntriesToServer();
                } else if (oldVersion < newVersion) {
                    // save only the updated values
                    String remoteJsonStringResponse = getRemoteJsonAdEntries();
                    // The empty string returned on failure is rejected here, so the cached entries
                    // and version stay unchanged.
                    if (remoteJsonStringResponse.length() > 1
                            && isJSONValid(remoteJsonStringResponse)) {
                        sharedPreferences.edit().putString("adEntries", remoteJsonStringResponse)
                                .apply();
                        // The version is stored only after valid data is saved; for example, local
                        // 1 and remote 3 download once, and a later remote 2 does nothing.
                        sharedPreferences.edit().putInt("version", newVersion).apply();

                        gotNewData = true;
                    }
                }

            }
            return gotNewData;
        }

        /**
         * Asks for this package's ad entries; returns "" on any failure.
         */
        public String getRemoteJsonAdEntries() {
            String url = phpBaseUrl + "get_ads_in_json.php" + "?appid="
                    + theContext.getPackageName();
            String result = "";
            try {
                result = doPostOperation(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public String getRemoteJsonSuggestionEntries() {
            String result = "";
            try {
                // Builds developer name + ".." + default store from string resources.
                String appid = theContext.getString(R.string.developer_name) + storeSeparator + theContext.getString(R.string.default_store);
                // URL-encoding keeps spaces or symbols in the names from breaking the query
                // string.
                appid = URLEncoder.encode(appid, "UTF-8");
                String url = phpBaseUrl + "get_suggestions_in_json.php" + "?developer_store_id=" + appid;
                result = doPostOperation(url);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return result;
        }

        /**
         * Sends the app record and the ad records as two separate requests, each carrying
         * URL-encoded JSON in the query string; the responses are ignored. doPostOperation catches
         * its own errors, so a failure of the first request does not stop the second.
         */
        public void sendLocalTableEntriesToServer() {

            JSONObject appEntryJson = localAppJson();
            JSONObject adProvidersJson = localAdProvidersJson();

            String newAppUrl = "";
            String newAdProvidersUrl = "";

            try {
                String appEntryString = appEntryJson.toString();
                String adProvidersString = adProvidersJson.toString();

                appEntryString = URLEncoder.encode(appEntryString, "UTF-8");
                adProvidersString = URLEncoder.encode(adProvidersString, "UTF-8");

                newAppUrl = phpBaseUrl + "save_app.php" + "?json=" + appEntryString;
                newAdProvidersUrl = phpBaseUrl + "save_ads.php" + "?json=" + adProvidersString;

                doPostOperation(newAppUrl);
                doPostOperation(newAdProvidersUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * The whole response body must be a bare integer; for example "5" gives 5, while an empty
         * or non-numeric body throws, is caught, and leaves 0.
         */
        public int getRemoteVersion() {
            int version = 0;

            String url = phpBaseUrl + "get_version.php" + "?appid="
                    + theContext.getPackageName();
            try {
                String resultBody = doPostOperation(url);
                version = Integer.parseInt(resultBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return version;
        }

        /**
         * Reports the locally stored version (default 1) together with the name resources and the
         * store link.
         */
        public JSONObject localAppJson() {
            String appid = theContext.getPackageName();
            String appname = theContext.getString(R.string.app_name);
            String developername = theContext.getString(R.string.developer_name);
            int version = sharedPreferences.getInt("version", 1);
            String applink = appsBaseLink + appid;

            JSONObject appJsonEntry = new JSONObject();
            try {
                appJsonEntry.put(AppEntry.appid, appid);
                appJsonEntry.put(AppEntry.appname, appname);
                appJsonEntry.put(AppEntry.developername, developername);
                appJsonEntry.put(AppEntry.version, version);
                appJsonEntry.put(AppEntry.applink, applink);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return appJsonEntry;
        }

        /**
         * Produces {"adEntries":[...]}. The preference counter restarts at 1 for each ad type, so
         * a network's rank follows its position in that type's array; for example, the single
         * banner network gets preference 1.
         */
        public JSONObject localAdProvidersJson() {
            JSONObject adEntire = new JSONObject();
            JSONArray adEntries = new JSONArray();
            try {

                String appid = theContext.getPackageName();

                int preference = 1;
                for (String banner : localBanners()) {
                    JSONObject bannerObject = createAdEntry(appid, banner, AdType.banner,
                            preference);
                    adEntries.put(bannerObject);

                    preference++;
                }
                preference = 1;
                for (String interstitial : localInterstitials()) {
                    JSONObject interstitialObject = createAdEntry(appid, interstitial,
                            AdType.interstitial, preference);
                    adEntries.put(interstitialObject);

                    preference++;
                }
                preference = 1;
                for (String nativeAd : localNatives()) {
                    JSONObject nativeObject = createAdEntry(appid, nativeAd, AdType.nativeAd,
                            preference);
                    adEntries.put(nativeObject);

                    preference++;
                }
                adEntire.put(adEntriesJsonKey, adEntries);

            } catch (JSONException e) {
                Log.e("Error", "Error creating adProviders json: " + e.getMessage());
            }
            return adEntire;
        }

        /**
         * These fixed lists set which networks are uploaded and, by their order, their preference.
         */
        public String[] localBanners() {
            String[] bannerAdNetworks = {AdNetwork.admob};
            return bannerAdNetworks;
        }

        public String[] localInterstitials() {
            String[] interstitialAdNetworks = {AdNetwork.admob};
            return interstitialAdNetworks;
        }

        public String[] localNatives() {
            String[] nativeAdNetworks = {AdNetwork.avocarrot};
            return nativeAdNetworks;
        }

        /**
         * Builds one ad record with the network, type and preference given.
         */
        public JSONObject createAdEntry(String appid, String network, String type, int preference) {
            JSONObject entry = new JSONObject();
            try {
                entry.put(AdEntry.appid, appid);
                entry.put(AdEntry.network, network);
                entry.put(AdEntry.type, type);

                entry.put(AdEntry.preference, preference);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return entry;
        }

        /**
         * True only when an active network is connected; this does not prove that the server can
         * be reached.
         */
        public boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager = (ConnectivityManager) theContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        /**
         * Accepts text that parses as either a JSON object or a JSON array; for example, "5" fails
         * both and gives false.
         */
        public boolean isJSONValid(String test) {
            try {
                new JSONObject(test);
            } catch (JSONException ex) {
                try {
                    new JSONArray(test);
                } catch (JSONException ex1) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sends a POST with an empty body, since all parameters travel in the URL, using 15-second
         * connect and read timeouts. Only an HTTP 200 reply yields a body. If an exception occurs
         * mid-read, whatever lines were already read are returned.
         */
        public String doPostOperation(String url) {
            String resultBody = "";
            try {
                URL httpUrl = new URL(url);

                HttpURLConnection httpURLConnection = (HttpURLConnection) httpUrl.openConnection();
                int timeOutMilis = 15000;
                httpURLConnection.setReadTimeout(timeOutMilis);
                httpURLConnection.setConnectTimeout(timeOutMilis);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);

                // Opening and closing the output stream without writing anything sends the empty
                // request body that setDoOutput expects.
                OutputStream os = httpURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.flush();
                writer.close();
                os.close();

                // Reading the response code is what sends the request and waits for the reply.
                int responseCode = httpURLConnection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            httpURLConnection.getInputStream()));
                    String line;

                    while ((line = in.readLine()) != null) {
                        // readLine drops line breaks, so a multi-line body is returned joined into
                        // one line.
                        resultBody += line;
                    }
                    in.close();
                } else
                    resultBody = "";
                httpURLConnection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultBody;
        }
    }

}
