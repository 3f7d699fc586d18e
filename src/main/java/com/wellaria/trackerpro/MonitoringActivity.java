/*
 * Hosts the account web page in a WebView and connects it to the tracker. The page, loaded from
 * the account_page string resource, calls GpshomeInterface (exposed to scripts as gpshome) to read
 * app details and saved logins and to switch tracking on or off. Switching writes the
 * reports_enabled preference, starts TrackerService if it is not listed as running, and broadcasts
 * a refresh_prefs message. The WebViewClient keeps map.gpshome.ru links inside the view, hands
 * other links to outside apps, and swaps in a bundled offline page on load errors it does not
 * ignore.
 */
package com.wellaria.trackerpro;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoringActivity extends BaseActivity {
    private static final Logger log = LoggerFactory.getLogger(MonitoringActivity.class);

    /**
     * Destination whose queued-report count hasQueuedReports checks.
     */
    public static final int PORT = 20100;
    public static final int DBG_PORT = 20130;
    /**
     * Set through setAppLanguage and handed to the page by appLanguage(); it is null until set,
     * and being static it outlives this activity instance.
     */
    private static String sAppLanguage;


    private ActionBar mActionBar;
    private WebView mWebView;
    /** The host of the page loaded last: only the account page's own may read saved passwords. */
    private volatile String mPageHost;
    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;
    /**
     * Registered in onCreate for the three actions added there and unregistered in onDestroy; it
     * only logs the action it receives.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("BroadcastReceiver: " + intent.getAction());
        }
    };

    /**
     * Both helpers are built during field initialization with this activity as context;
     * SQLiteOpenHelper opens the database only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private ReportsDbHelper mReportDbHelper = new ReportsDbHelper(this);
    private MessagesDbHelper mMessagesDbHelper = new MessagesDbHelper(this);


    private int getQueuedReportCount(int port) {
        return mReportDbHelper.getQueuedReportCount(port);
    }

    /**
     * True when at least one report with destination PORT is waiting in the queue.
     */
    private boolean hasQueuedReports() {
        return 0 < getQueuedReportCount(PORT);
    }

    private boolean hasUnsentMessages() {
        return 0 < mMessagesDbHelper.getUnsentMessagesCursor().getCount();
    }

    public boolean isTrackerServiceEnabled() {
        // Tracking counts as enabled when either reports_enabled or gpx_enabled is true; both
        // default to false.
        return mPrefs.getBoolean("reports_enabled", false) || mPrefs.getBoolean("gpx_enabled", false);
    }

    /**
     * Acts only when enable is true and no TrackerService is listed as running, so enabling twice
     * starts the service once; passing false does nothing here.
     */
    public void enableTrackerService(boolean enable) {
        log.debug("enableTrackerService(" + enable + ")");
        if (enable && !isTrackerServiceRunning()) {
            Intent intent;
            try {
                // From API 26 the service is started with startForegroundService, below that with
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent(this, TrackerService.class);
                    startForegroundService(intent);
                } else {
                    intent = new Intent(this, TrackerService.class);
                    startService(intent);
                }
            } catch (Throwable t) {
                log.debug("enableTrackerService(): error while starting the service", t);
            }
        }
    }

    public boolean isTrackerServiceRunning() {
        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        // Scans every running service the system reports and matches TrackerService by its fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void broadcastPrefsUpdate() {
        sendTrackerServiceMessage("refresh_prefs");
    }

    /**
     * The message is broadcast only while TrackerService is running and is dropped otherwise; it
     * goes out under the TRACKER_SERVICE action with the text in the message extra.
     */
    public void sendTrackerServiceMessage(String msg) {
        if (isTrackerServiceRunning()) {
            Intent intent = new Intent();
            intent.setAction("com.wellaria.trackerpro.TRACKER_SERVICE");
            intent.putExtra("message", msg);
            sendBroadcast(intent);
        }
    }

    static void setAppLanguage(String appLanguage) {
        sAppLanguage = appLanguage;
    }

    /**
     * The preference is committed synchronously first; then, after a 250 ms pause, the service is
     * started if needed and told through refresh_prefs to reread its preferences, so it sees the
     * new value. With enabled false, no service is started and the broadcast alone carries the
     * change.
     */
    public void enableTracker(boolean enabled) {
        SharedPreferences.Editor e = mPrefs.edit();
        e.putBoolean("reports_enabled", enabled);
        e.commit();
        try {Thread.sleep(250);} catch (InterruptedException ignored) {}
        enableTrackerService(enabled);
        broadcastPrefsUpdate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate(): savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Logging is configured with the value TrackerUtils.getImei returns and is switched on
        // only when log_enabled is set.
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager),
                mPrefs.getBoolean("log_enabled", false));

        // register broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wellaria.trackerpro.TRACKER_UI");
        filter.addAction("com.wellaria.trackerpro.GPSHOME_DATA_UPDATED");
        filter.addAction("android.location.PROVIDERS_CHANGED");
        registerReceiver(mBroadcastReceiver, filter);

        // requestFeature has to come before setContentView below, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setIcon(R.drawable.ic_launcher);
        mActionBar.setTitle(getString(R.string.app_name));
        setContentView(R.layout.monitoring);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (WebView.getCurrentWebViewPackage() != null) {
                log.info("WebView version: " + WebView.getCurrentWebViewPackage().versionName);
            }
        }
        mWebView = findViewById(R.id.webView);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page to call the gpshome bridge added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // {@link WebSettings#LOAD_DEFAULT}: default cache usage mode
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setWebViewClient(new WebViewClient() {
            // Decides whether a load error can be ignored. For map.gpshome.ru only failures of
            // /gh/grid.php and /ajax/events.php are ignored; for any other host a failure is
            // ignored unless its path contains jquery or leaflet. Example: a failed
            // map.gpshome.ru/index.html shows the offline page, while a failed image from another
            // host does not.
            boolean ignoreErrors(Uri uri) {
                if (uri.getHost().equals("map.gpshome.ru")) {
                    return uri.getPath().equals("/gh/grid.php") ||
                            uri.getPath().equals("/ajax/events.php");
                } else {
                    return !(uri.getPath().contains("jquery") || uri.getPath().contains("leaflet"));
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // refuse connections with certificate errors
                handler.cancel();
            }

            // Links to map.gpshome.ru return false so the WebView loads them itself; every other
            // URL, including one without a host, goes to an outside app through ACTION_VIEW, and
            // true is returned so the WebView does not load it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                log.debug("WebViewClient::shouldOverrideUrlLoading(): " + url + " host: " + host);
                if (host != null && host.equals("map.gpshome.ru")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no app opens this link: the page stays as it is
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Records each page's host as it starts loading, for getLogins to compare. The
                // field is volatile because bridge methods run on a WebView thread, not on the UI
                // thread that calls this.
                mPageHost = Uri.parse(url).getHost();
            }

            // This older overload serves releases below API 23; the request-based one below serves
            // API 23 and up. Both decide through ignoreErrors.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Uri uri = Uri.parse(failingUrl);
                boolean ignoreErrors = ignoreErrors(uri);
                log.debug("WebViewClient::onReceivedError(): " + failingUrl + ": " + errorCode + " ignoreErrors(): " + ignoreErrors);
                if (!ignoreErrors) {
                    // Loading the offline asset also resets mPageHost through onPageStarted, so
                    // getLogins returns nothing while it is shown.
                    view.loadUrl("file:///android_asset/no-connection.html");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                boolean ignoreErrors = ignoreErrors(request.getUrl());
                log.debug("WebViewClient::onReceivedError(): " + request.getUrl() + ": " + error.getErrorCode() + ", " + error.getDescription() + " ignoreErrors(): " + ignoreErrors);
                if (!ignoreErrors) {
                    view.loadUrl("file:///android_asset/no-connection.html");
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks; retain is false, so the grant is
                // not remembered.
                callback.invoke(origin, true,false);
            }
        });
        // The bridge is added before loadUrl, so the first page can already use it.
        mWebView.addJavascriptInterface(new GpshomeInterface(), "gpshome");
        mWebView.loadUrl(getResources().getString(R.string.account_page));
    }


    @Override
    public void onBackPressed() {
        log.debug("onBackPressed()");
        // The page's own onBackPressed() decides first, and its result arrives asynchronously as a
        // JSON string. Only true keeps the press in the page; false, null or any other value,
        // including the result when the function is missing, falls back to the default activity
        // handling.
        mWebView.evaluateJavascript("onBackPressed();", result -> {
            log.debug("onBackPressed(): result: " + result);
            if (!"true".equalsIgnoreCase(result)) {
                log.debug("onBackPressed(): not handled by WebView");
                super.onBackPressed();
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());
        // Every choice still reaches the superclass afterwards. action_tracker brings MainActivity
        // to the front, marked not to stay in history once left, and finishes this activity.
        switch (item.getItemId()) {
            case R.id.action_about:
                TrackerUtils.showAbout(this, mPrefs);
                break;

            case R.id.action_readme:
                TrackerUtils.showReadme(this, mPrefs);
                break;

            case R.id.action_settings:
                startActivity(new Intent(this, TrackerPreferenceActivity.class));
                break;

            case R.id.action_tracker:
                Intent i = new Intent(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(i);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        log.debug("onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }


    /**
     * Methods callable from page JavaScript; WebView invokes them on a background thread, not the
     * UI thread.
     */
    private class GpshomeInterface {
        @JavascriptInterface
        @Override
        public String toString() {
            return "gpshome";
        }

        @JavascriptInterface
        public String appVersion(){
            return TrackerUtils.getVersionName(MonitoringActivity.this);
        }

        @JavascriptInterface
        public String appLanguage(){
            return sAppLanguage;
        }

        @JavascriptInterface
        public String appImei(){
            return TrackerUtils.getImei(mPrefs, mTelephonyManager);
        }

        @JavascriptInterface
        public void trackerOn(){
            log.debug("GpshomeInterface::trackerOn()");
            // Both trackerOn and trackerOff go through enableTracker, so they hold the bridge
            // thread for its 250 ms pause.
            enableTracker(true);
        }

        @JavascriptInterface
        public void trackerOff(){
            log.debug("GpshomeInterface::trackerOff()");
            enableTracker(false);
        }

        @JavascriptInterface
        public String getLogins(){
            log.debug("GpshomeInterface::getLogins()");
            JSONObject loginsObj = new JSONObject();
            if (!"map.gpshome.ru".equals(mPageHost)) {
                return loginsObj.toString();
            }
            Set<String> savedAccounts = StoredCredentials.accounts(mPrefs);
            try {
                for (String acc : savedAccounts) {
                    loginsObj.put(acc, StoredCredentials.getPassword(acc, mPrefs));
                }
            } catch (JSONException ignored) {
            }
            return loginsObj.toString();
        }

        @JavascriptInterface
        public void deleteLogin(String login) {
            log.debug("GpshomeInterface::deleteLogin(): " + login);
            // Removes the saved entry for login from mPrefs.
            StoredCredentials.remove(login, mPrefs);
        }
    }
}
