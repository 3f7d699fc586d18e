/*
 * Checks MonitoringActivity's WebView in three areas: the page it loads, the gpshome JavaScript
 * bridge, and how its WebViewClient handles load errors and links. The bridge helper finds the
 * bridge object through Robolectric's WebView shadow and calls its methods by reflection, the same
 * way page script calls them. The client's callbacks are invoked directly, so each page event is
 * simulated by hand.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Calls a method of the page's gpshome bridge, as the page's script does. */
    static Object bridge(MonitoringActivity activity, String name, Object... args) {
        WebView webView = activity.findViewById(R.id.webView);
        Object gpshome = shadowOf(webView).getJavascriptInterface("gpshome");
        try {
            // Methods are matched by name alone. With overloads, the first one that
            // getDeclaredMethods returns is called, in no defined order, and args must fit its
            // parameters.
            for (Method method : gpshome.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    // Declared methods include non-public ones, which need this before they can be
                    // invoked.
                    method.setAccessible(true);
                    return method.invoke(gpshome, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no bridge method " + name);
    }

    @Test
    public void thePageAndItsBridgeActOnAccountsAndTheTracker() throws Exception {
        StoredCredentials.add("alice", "secret1", prefs);
        StoredCredentials.add("bob", "secret2", prefs);
        MonitoringActivity activity = Robolectric.buildActivity(MonitoringActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The page loaded is the URL held in the account_page string resource.
        assertEquals(app.getString(R.string.account_page), shadowOf(webView).getLastLoadedUrl());

        // saved passwords only for the account page's own scripts, as WebView tells its client
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // After another page starts, the bridge withholds logins and returns an empty JSON object.
        client.onPageStarted(webView, "https://example.com/", null);
        assertEquals("{}", bridge(activity, "getLogins"));
        client.onPageStarted(webView, app.getString(R.string.account_page), null);
        // Back on the account page, the reply maps each login to its password.
        JSONObject logins = new JSONObject((String) bridge(activity, "getLogins"));
        assertEquals("secret1", logins.getString("alice"));
        assertEquals("secret2", logins.getString("bob"));
        bridge(activity, "deleteLogin", "alice");
        // After deleteLogin, the removed account is missing from the next reply.
        assertFalse(new JSONObject((String) bridge(activity, "getLogins")).has("alice"));

        // The bridge reports the same IMEI that TrackerUtils.getImei derives from these
        // preferences.
        assertEquals(TrackerUtils.getImei(app, prefs), bridge(activity, "appImei"));
        assertEquals("1.0", bridge(activity, "appVersion"));

        bridge(activity, "trackerOn");
        // The default here is false, so only a stored true passes.
        assertTrue(prefs.getBoolean("reports_enabled", false));
        // trackerOn also starts TrackerService.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        bridge(activity, "trackerOff");
        // The default here is true, so the key must be stored as false, and a missing key would
        // fail.
        assertFalse(prefs.getBoolean("reports_enabled", true));
    }

    @Test
    public void loadErrorsShowTheOfflinePageAndOtherHostsOpenOutside() throws Exception {
        MonitoringActivity activity = Robolectric.buildActivity(MonitoringActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // the grid's own polling may fail without replacing the page
        client.onReceivedError(webView, -2, "offline", "https://map.gpshome.ru/gh/grid.php");
        // An error on another URL leaves the account page loaded.
        assertEquals(app.getString(R.string.account_page), shadowOf(webView).getLastLoadedUrl());
        client.onReceivedError(webView, -2, "offline", app.getString(R.string.account_page));
        // An error on the account page itself swaps in the offline page from the app's assets.
        assertEquals("file:///android_asset/no-connection.html", shadowOf(webView).getLastLoadedUrl());
        // The asset is read directly to check its text.
        assertTrue(new String(app.getAssets().open("no-connection.html").readAllBytes()).contains("No connection"));

        // Returning false keeps the account site's own links inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://map.gpshome.ru/objects"));
        // Returning true means the client handled the link itself, here by starting an outside
        // ACTION_VIEW activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/help"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/help", outside.getDataString());
    }
}
