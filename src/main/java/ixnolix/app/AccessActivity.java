/*
 * Launcher screen that decides whether the user's playlists must be re-sent to the server and then
 * opens the next screen. onCreate asks for phone-state access on Android P and later and runs
 * checkRefresh, which compares the last upload time with the chosen interval. onResume, on a D-pad
 * device with no "firstRun" key stored, starts UserTask; it posts device data, copies the reply
 * into fields, then either navigates at once or starts PlistTask. PlistTask joins every playlist
 * into one stream behind a JSON header and uploads it, then applyUserAndNavigate writes the reply
 * to Prefs and opens the screen chosen by the user value.
 */
package ixnolix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import i.a.c_2;
import i.a.d_2;
import i.a.e_2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixnolix.app.common.App;
import ixnolix.app.common.AppLog;
import ixnolix.app.common.DeviceInfo;
import ixnolix.app.common.HttpHelper;
import ixnolix.app.common.Prefs;
import ixnolix.app.common.StreamLoader;

/**
 * @noinspection deprecation
 */
public class AccessActivity extends Activity {

    /**
     * Endpoint names are appended to these bases; scriptsBaseUrl receives the playlist upload and
     * commonBaseUrl the device lookup.
     */
    private String scriptsBaseUrl = "https://scr.tvplayer.example/scripts/";
    private String commonBaseUrl = "https://scr.tvplayer.example/common/";
    /**
     * This field and the string fields below it are filled only from the server reply in
     * fetchUserInfo; applyUserAndNavigate later copies most of them into Prefs.
     */
    private String user;
    private String serial;
    private String newVersion;
    private String deviceStatus;
    private String gpToken;
    private String vkToken;
    /**
     * Seconds since the epoch of the last successful upload, or 0 when none is stored or the
     * stored text is not a number.
     */
    private Integer plistTime;
    private String plistUpdate;
    private String privateFlag;
    private String epgId;
    private String secret;
    private String localXml;
    // Refresh Interval
    private boolean needsRefresh = true;
    /**
     * Both task handles are kept so onDestroy can cancel whichever is still running.
     */
    private AsyncTask userTask;
    private AsyncTask plistTask;
    private TextView versionView;
    /**
     * Number of playlist URLs; appendPlists stops recursing and uploads once its iteration reaches
     * this count.
     */
    private int urlCount;
    private String extUrl;
    private String epgUrl;
    private ArrayList<String> playlistUrls;
    private ArrayList<String> xmlUrls;
    /**
     * Starts as an empty stream that ends at once, so the first SequenceInputStream built in
     * appendPlists has a valid head.
     */
    private InputStream plistStream = new InputStream() {
        @Override
        public int read() {
            return -1;
        }
    };
    // Permissions
    private boolean hasPhonePermission = false;
    // refresh interval
    int defaultRefreshIndex;
    /**
     * The chained assignment gives both fields the same starting value; loadRefreshInterval falls
     * back to defaultRefreshIndex when the stored value is missing or unparsable.
     */
    int refreshIndex = defaultRefreshIndex = App.refreshIntervals.size() - 3;

    /**
     * Sets needsRefresh from the stored interval index and upload time. It runs in onCreate,
     * before the onResume that reads "firstRun".
     */
    private void checkRefresh() {
        // interval index: 2 - 1h, 3 - 3h, 4 - 6h, 5 - 12h, 6 - 1d, 7 - 3d, 8 - 7d
        loadRefreshInterval();
        loadPlistTime();
        long now = System.currentTimeMillis() / 1000;
        // Index 0, no recorded upload or a pending "plistUpdate" key always forces a refresh.
        // Example: index 4 with an upload 30000 seconds ago gives 30000 > 21600, so needsRefresh
        // becomes true. Index 1 and any index above 8 fall through to false.
        if (refreshIndex == 0 || plistTime == 0 || Prefs.has("plistUpdate")) {
            needsRefresh = true;
        } else {
            if (refreshIndex == 2 && (now - plistTime) > 3600) {
                needsRefresh = true;
            } else if (refreshIndex == 3 && (now - plistTime) > 10800) {
                needsRefresh = true;
            } else if (refreshIndex == 4 && (now - plistTime) > 21600) {
                needsRefresh = true;
            } else if (refreshIndex == 5 && (now - plistTime) > 43200) {
                needsRefresh = true;
            } else if (refreshIndex == 6 && (now - plistTime) > 86400) {
                needsRefresh = true;
            } else if (refreshIndex == 7 && (now - plistTime) > 259200) {
                needsRefresh = true;
            } else if (refreshIndex == 8 && (now - plistTime) > 604800) {
                needsRefresh = true;
            } else {
                needsRefresh = false;
            }
        }
        // Removing "firstRun" makes the following onResume start UserTask instead of going
        // straight to FullscreenActivity.
        if (needsRefresh) {
            Prefs.remove("firstRun");
        }
        // The key is consumed here, so it forces only one refresh.
        Prefs.remove("plistUpdate");
    }

    private void loadPlistTime() {
        if (Prefs.has("plistTime")) {
            try {
                plistTime = Integer.parseInt(Prefs.get("plistTime"));
            } catch (NumberFormatException e) {
                plistTime = 0;
            }
        } else {
            plistTime = 0;
        }
    }

    /**
     * Recursive builder with one call per playlist URL and a final call that uploads. Example with
     * two URLs: calls 0 and 1 each append a section, and call 2 uploads a JSON header, the empty
     * starting stream, then "\n#EXTPLIST\n" plus playlist 0 and "\n#EXTPLIST\n" plus playlist 1.
     * With no URLs, call 0 uploads the header alone, holding an empty urls array.
     */
    private void appendPlists(int iteration) {
        if (iteration == urlCount) {
            AppLog.debug("Server upload...");
            JSONArray urls = new JSONArray();
            int i = 0;
            while (i < playlistUrls.size()) {
                urls.put(playlistUrls.get(i));
                i++;
            }
            JSONObject phoneData = new JSONObject();
            try {
                phoneData.put("user", user);
                phoneData.put("serial", serial);
                phoneData.put("keep", privateFlag);
                phoneData.put("urls", urls);
            } catch (JSONException e) {
                AppLog.error(e);
            }
            InputStream userStream = new ByteArrayInputStream(phoneData.toString().getBytes());
            // The header is put in front, so the server reads user, serial, keep flag and URL list
            // before any playlist data.
            plistStream = new SequenceInputStream(userStream, plistStream);
            // The upload time is stored only on success. On failure the private flag becomes "2"
            // and needsRefresh false, so applyUserAndNavigate stores privateList "2" and removes
            // chListUpdate.
            if (StreamLoader.upload(scriptsBaseUrl + "process_upload_blob.php", plistStream)) {
                savePlistTime();
            } else {
                privateFlag = "2";
                needsRefresh = false;
            }
        } else {
            // A URL is read as "xml" only when it also appears in the EPG URL list and localXml is
            // not "0"; every other URL is read as "plist".
            String format = (xmlUrls.contains(playlistUrls.get(iteration)) && !localXml.equals("0")) ? "xml" : "plist";
            InputStream in = StreamLoader.open(playlistUrls.get(iteration), format);
            // An unreachable playlist is replaced by a placeholder entry naming its 1-based
            // position, so iteration 0 produces "URL Nr. 1 Error!".
            if (in == null) {
                int i = iteration + 1;
                String strLine = "group,URL Nr. " + i + " Error!\next,Check playlist Nr. " + i + " URL!,Check_your_playlist_URL";
                in = new ByteArrayInputStream(strLine.getBytes());
            }
            String divider = "\n#EXTPLIST\n";
            InputStream divStream = new ByteArrayInputStream(divider.getBytes());
            InputStream entryStream = new SequenceInputStream(divStream, in);
            plistStream = new SequenceInputStream(plistStream, entryStream);

            appendPlists(iteration + 1);
        }
    }

    /**
     * Reads the interval index from the "plistRefresh" key, using the default when the key is
     * absent or not a number.
     */
    private void loadRefreshInterval() {
        if (Prefs.has("plistRefresh")) {
            try {
                refreshIndex = Integer.parseInt(Prefs.get("plistRefresh"));
            } catch (NumberFormatException e) {
                refreshIndex = defaultRefreshIndex;
            }
        } else {
            refreshIndex = defaultRefreshIndex;
        }
    }

    /**
     * Runs on UserTask's background thread. optString yields an empty string for absent keys. A
     * plistUpdate of "0" cancels the refresh, "2" forces it, and any other value keeps the result
     * of checkRefresh.
     */
    private void fetchUserInfo(JSONObject params) {
        JSONObject phoneData = HttpHelper.parseJson(HttpHelper.post(commonBaseUrl + "go_android_local.php?ver=" + App.version, params));
        if (phoneData != null) {
            user = phoneData.optString("user");
            serial = phoneData.optString("serial");
            privateFlag = phoneData.optString("private");
            extUrl = phoneData.optString("extUrl");
            epgUrl = phoneData.optString("epgUrl");
            gpToken = phoneData.optString("gpToken");
            vkToken = phoneData.optString("vkToken");
            deviceStatus = phoneData.optString("status");
            newVersion = phoneData.optString("newVersion");
            epgId = phoneData.optString("epgId");
            secret = phoneData.optString("secret");
            localXml = phoneData.optString("localXml");
            plistUpdate = phoneData.optString("plistUpdate");
            if (plistUpdate.equals("0")) {
                needsRefresh = false;
            } else if (plistUpdate.equals("2")) {
                needsRefresh = true;
            }

            if (!needsRefresh) {
                applyUserAndNavigate();
            } else {
                // Playlists are uploaded only when an external URL list exists and the user value
                // does not contain "default", which covers both "default" and "default-apk".
                if (!extUrl.isEmpty() && !user.contains("default")) {
                    playlistUrls = HttpHelper.toList(extUrl);
                    xmlUrls = HttpHelper.toList(epgUrl);
                    urlCount = playlistUrls.size();
                    plistTask = new PlistTask().execute();
                } else {
                    applyUserAndNavigate();
                }
            }
        } else {
            // A null reply leads to the offline routing below, then cancels userTask.
            onConnectionFailed();
            if (null != userTask) {
                userTask.cancel(true);
            }
        }
    }

    /**
     * With no cached "chData", resets the selection to group 0, channel 1 and opens
     * NoListActivity. Otherwise it clears chListUpdate and opens FullscreenActivity with the
     * cached data.
     */
    private void onConnectionFailed() {
        AppLog.debug("Connection Failed!");
        if (!Prefs.has("chData")) {
            Prefs.put("currentGroup", "0");
            Prefs.put("currentChannel", "1");
            startActivity(new Intent(this, NoListActivity.class));
        } else {
            Prefs.remove("chListUpdate");
            startActivity(new Intent(this, FullscreenActivity.class));
        }
    }

    /**
     * Writes the server reply to Prefs, then opens a screen based on user. "chListUpdate" is set
     * to "1" only when the private flag is "2" and a refresh happened. extUrl is written or
     * removed only when plistUpdate is "2". Only an exact "default" opens billing and only an
     * exact "default-apk" opens the trial-expired screen.
     */
    private void applyUserAndNavigate() {
        Prefs.put("myUzer", user);
        Prefs.put("gpToken", gpToken);
        Prefs.put("vkToken", vkToken);
        Prefs.put("deviceStatus", deviceStatus);
        Prefs.put("newVersion", newVersion);
        Prefs.put("epgId", epgId);
        Prefs.put("secret", secret);
        if (privateFlag.equals("1")) {
            Prefs.put("privateList", "1");
            Prefs.remove("chListUpdate");
        } else if (privateFlag.equals("2")) {
            Prefs.put("privateList", "2");
            if (needsRefresh) {
                Prefs.put("chListUpdate", "1");
            } else {
                Prefs.remove("chListUpdate");
            }
        } else {
            Prefs.remove("privateList");
            Prefs.remove("chListUpdate");
        }
        if (plistUpdate.equals("2")) {
            if (!extUrl.isEmpty()) {
                Prefs.put("extUrl", extUrl);
            } else {
                Prefs.remove("extUrl");
            }
        }
        if (user.equals("default")) {
            startActivity(new Intent(this, InAppBillingActivity.class));
        } else if (user.equals("default-apk")) {
            startActivity(new Intent(this, TrialExpiredActivity.class));
        } else {
            startActivity(new Intent(this, FullscreenActivity.class));
        }
    }

    /**
     * Stores the current time in whole seconds as text, the format loadPlistTime parses back.
     */
    private void savePlistTime() {
        String unix = String.valueOf(System.currentTimeMillis() / 1000);
        Prefs.put("plistTime", unix);
    }

    // Hide all UI Elements
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Also reached from the permission callback in onCreate. Clearing "firstRun" makes the next
     * onResume fetch user info again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Prefs.remove("firstRun");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("onCreate " + this.getClass().getSimpleName());
        // Lifts every thread-policy restriction on this thread, so blocking work done here is not
        // reported by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        setContentView(R.layout.main);
        // Obtain the shared Tracker instance.
        App application = (App) getApplication();
        application.getTracker();
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this);

        versionView = findViewById(R.id.versionStatus);

        c_2 permission = c_2.READ_PHONE_STATE;
        // The result gates onResume on Android P and later, together with the "phone" key.
        hasPhonePermission = e_2.a(this, permission);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (!hasPhonePermission) {
                // The "phone" key is cleared before asking, so only the second callback below,
                // which stores "1", lets onResume continue.
                Prefs.remove("phone");
                d_2 request = d_2.a();
                request.j(permission);
                request.d(true);
                request.e(new i.a.a() {
                    @Override
                    public void a(i.a.a.a_2 response) {
                        AppLog.debug("Ask Again Callback");
                        AccessActivity.this.onBackPressed();
                    }
                });
                request.f(new i.a.b() {
                    @Override
                    public void a(ArrayList<c_2> granted, ArrayList<c_2> denied, ArrayList<c_2> permanentlyDenied, ArrayList<c_2> dismissed) {
                        AppLog.debug("Full Callback");
                        Prefs.put("phone", "1");
                    }
                });
                request.b(this);
            }
        }
        // Runs after the permission request has been started, so needsRefresh and "firstRun" are
        // settled before the first onResume.
        checkRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLog.debug("onDestroy " + this.getClass().getSimpleName());
        // Cancelling stops the tasks' callbacks from acting after the activity is gone.
        if (null != userTask) {
            userTask.cancel(true);
        }
        if (null != plistTask) {
            plistTask.cancel(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        d_2.g(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("onResume " + this.getClass().getSimpleName());
        hideSystemUi();
        // don't do stuff if there is no phone permission on API28
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !hasPhonePermission && !Prefs.has("phone")) {
            return;
        }
        // A stored version of "0" leaves the banner as it is, "1" shows generic text, and any
        // other value is shown in the message.
        if (Prefs.has("newVersion")) {
            String version = Prefs.get("newVersion");
            if (!version.equals("0")) {
                versionView.setVisibility(View.VISIBLE);
                if (!version.equals("1")) {
                    versionView.setText(getResources().getString(R.string.updated_version) + version + " is available");
                } else {
                    versionView.setText(getResources().getString(R.string.updated_version) + " is available");
                }
            }
        }
        int navigation = getResources().getConfiguration().navigation;
        // Devices without D-pad navigation always go to MyListActivity and skip the server lookup.
        if (navigation != Configuration.NAVIGATION_DPAD) {
            startActivity(new Intent(this, MyListActivity.class));
        } else {
            // A failed consume recorded by the billing screen sends the user back there before
            // anything else.
            if (Prefs.has("consumeFailed")) {
                startActivity(new Intent(this, InAppBillingActivity.class));
            } else {
                if (!Prefs.has("firstRun")) {
                    AppLog.debug("Getting user device info!..");
                    userTask = new UserTask().execute();
                } else {
                    startActivity(new Intent(this, FullscreenActivity.class));
                }
            }
        }
        // Set after routing, so a later resume goes straight to FullscreenActivity unless
        // something removes the key first.
        Prefs.put("firstRun", "on");
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.debug("onStart " + this.getClass().getSimpleName());

    }

    @Override
    public void onStop() {
        super.onStop();
        AppLog.debug("onStop " + this.getClass().getSimpleName());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // run on background thread so that the UI doesn't block
    private class UserTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            AppLog.debug("userTask doInBackground!");
            fetchUserInfo(DeviceInfo.get());
            return "done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppLog.debug("userTask onPostExecute " + result);
            if (newVersion != null && !newVersion.equals("0")) {
                versionView.setVisibility(View.VISIBLE);

                if (!newVersion.equals("1")) {
                    versionView.setText(getResources().getString(R.string.updated_version) + newVersion + " is available");
                } else {
                    versionView.setText(getResources().getString(R.string.updated_version) + " is available");
                }
            } else {
                versionView.setVisibility(View.INVISIBLE);
                Prefs.remove("newVersion");
            }
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("userTask onPreExecute!");
        }
    }

    // run on background thread so that the UI doesn't block
    private class PlistTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... arg0) {
            AppLog.debug("plistTask doInBackground!");
            appendPlists(0);
            return "done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppLog.debug("plistTask onPostExecute " + result);
            applyUserAndNavigate();
        }

        @Override
        protected void onPreExecute() {
            AppLog.debug("plistTask onPreExecute!");
        }
    }

}
