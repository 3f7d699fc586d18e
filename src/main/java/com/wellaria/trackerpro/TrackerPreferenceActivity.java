/*
 * Settings screen that loads the preference XML, watches the default shared preferences and reacts
 * to specific keys: it starts or stops the tracker service, requests location or file permissions,
 * greys out dependent options, or restarts WelcomeActivity after a language change. After every
 * change it broadcasts "refresh_prefs" to the tracker service, but only when that service shows up
 * among running services. Permission answers come back through onRequestPermissionsResult, which
 * chains further permission checks and, for the all-permissions request code, starts the service.
 * The listener is registered in onCreate and unregistered in onDestroy.
 */
package com.wellaria.trackerpro;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerPreferenceActivity extends PreferenceActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final Logger log = LoggerFactory.getLogger(TrackerPreferenceActivity.class);
    /**
     * Built in onCreate and reused by enableTrackerService for both starting and stopping, so it
     * is null until onCreate has run.
     */
    private Intent mTrackerServiceIntent;

    /**
     * These three preferences are looked up in onCreate and disabled while "gps_only" is true.
     */
    private ListPreference mImproveAccuracyBatteryLevel;
    private CheckBoxPreference mImproveAccuracyWhenNotIdle;
    private CheckBoxPreference mRecentMovementThresholdEnabled;

    @Override
    protected void attachBaseContext(Context base)
    {
        // Passes the base context through the application's locale manager before attaching, so
        // this screen's resources resolve in the locale that manager applies.
        super.attachBaseContext(TrackerApplication.localeManager.setLocale(base));
    }

    /**
     * Kept in a field so that onDestroy can unregister the very same instance.
     */
    SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangedListener =
            ((SharedPreferences sharedPreferences, String key) ->
            {
                boolean reportsEnabled;
                boolean gpxEnabled;
                boolean trackingEnabled;

                reportsEnabled = sharedPreferences.getBoolean("reports_enabled", false);
                gpxEnabled = sharedPreferences.getBoolean("gpx_enabled", false);
                // Tracking counts as on when either reports or GPX is on; with reports off and GPX
                // on this is true, so turning reports off leaves the service running.
                trackingEnabled = (reportsEnabled || gpxEnabled);
                switch (key)
                {
                    case "reports_enabled":
                        // While permissions are missing, a request is made and the service is not
                        // touched here.
                        if (trackingEnabled && TrackerUtils.permissionsNotGranted(TrackerPreferenceActivity.this))
                        {
                            log.debug("OnSharedPreferenceChangeListener(): requesting permissions");
                            TrackerUtils.checkPermission(TrackerPreferenceActivity.this);
                        }
                        else
                        {
                            enableTrackerService(trackingEnabled);
                        }
                        // The not-enabled alert flag is cleared whenever tracking is on after this
                        // change, even if a permission request is still pending.
                        if (trackingEnabled)
                        {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("show_tracker_not_enabled_alert", false);
                            editor.apply();
                        }
                        break;

                    case "log_enabled":
                        // The file permission is checked whatever the new value of "log_enabled"
                        // is.
                        if (TrackerUtils.filePermissionsGranted(TrackerPreferenceActivity.this))
                        {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putBoolean("dont_show_debug_mode_alert", false);
                            editor.apply();
                        }
                        else
                        {
                            TrackerUtils.requestFilePermissions(TrackerPreferenceActivity.this);
                        }
                        break;

                    case "gps_only":
                        enableOrDisablePreferences(sharedPreferences);
                        break;

                    case "ui_lang":
                        // Need to restart WelcomeActivity to switch to the new language
                        Intent intent = new Intent(TrackerPreferenceActivity.this, WelcomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;

                    case "gpx_enabled":
                        // Without file permission only a request is made; the service is left as
                        // it is.
                        if (TrackerUtils.filePermissionsGranted(TrackerPreferenceActivity.this))
                        {
                            enableTrackerService(trackingEnabled);
                        }
                        else
                        {
                            TrackerUtils.requestFilePermissions(TrackerPreferenceActivity.this);
                        }
                        break;
                }
                // Runs for every changed key, including keys no case handles.
                broadcastPrefsUpdate();
                return;
            });

    /**
     * Called from onCreate to match the stored value and again each time "gps_only" changes.
     */
    private void enableOrDisablePreferences(SharedPreferences sharedPreferences)
    {
        boolean gpsOnly = sharedPreferences.getBoolean("gps_only", false);
        mImproveAccuracyBatteryLevel.setEnabled(!gpsOnly);
        mImproveAccuracyWhenNotIdle.setEnabled(!gpsOnly);
        mRecentMovementThresholdEnabled.setEnabled(!gpsOnly);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as from a cancelled request, ends handling here.
        if (grantResults.length <= 0)
            return;

        for (int i = 0; i < grantResults.length; i++)
            log.info("onRequestPermissionsResult(): " + permissions[i] + ": " + ((grantResults[i] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));

        // Only the first result decides each branch.
        if (requestCode == TrackerUtils.LOCATION_PERMISSION_CODE)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                log.info("onRequestPermissionsResult(): LOCATION_PERMISSION_CODE: granted");
                log.info("onRequestPermissionsResult(): Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                // From Android 10 on, background location is a separate permission: if it is
                // already granted, checkPermission runs again to continue; otherwise the user is
                // asked for background usage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        TrackerUtils.checkPermission(this);
                    }
                    else
                    {
                        TrackerUtils.askPermissionForBackgroundUsage(this);
                    }
                }
                else
                {
                    TrackerUtils.checkPermission(this);
                }
            }
            else
            {
                log.info("onRequestPermissionsResult(): LOCATION_PERMISSION_CODE: denied");
            }
        }
        else if (requestCode == TrackerUtils.BACKGROUND_LOCATION_PERMISSION_CODE)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                log.info("onRequestPermissionsResult(): BACKGROUND_LOCATION_PERMISSION_CODE: granted");
                TrackerUtils.checkPermission(this);
            }
            else
            {
                log.info("onRequestPermissionsResult(): BACKGROUND_LOCATION_PERMISSION_CODE: denied");
            }
        }
        else if (requestCode == TrackerUtils.ALL_PERMISSIONS_REQUEST)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                log.info("onRequestPermissionsResult(): ALL_PERMISSIONS_REQUEST: granted");
                // Starts the service with true, whatever the "reports_enabled" and "gpx_enabled"
                // values are.
                enableTrackerService(true);
            }
            else
            {
                log.info("onRequestPermissionsResult(): ALL_PERMISSIONS_REQUEST: denied");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created before the preferences load, because the listener and enableTrackerService rely
        // on it.
        mTrackerServiceIntent = new Intent(this, TrackerService.class);

        // show the up button in the action bar
        try
        {
            // getActionBar may return null; the catch swallows that, and the screen then opens
            // without an up button.
            ActionBar actionBar = getActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        catch (Throwable ignored)
        {
        }

        addPreferencesFromResource(R.xml.preferences);

        mImproveAccuracyBatteryLevel = (ListPreference) findPreference("improve_accuracy_battery_level");
        mImproveAccuracyWhenNotIdle = (CheckBoxPreference) findPreference("improve_accuracy_only_when_not_idle");
        mRecentMovementThresholdEnabled = (CheckBoxPreference) findPreference("recent_movement_threshold_enabled");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangedListener);
        // Applies the stored "gps_only" state on first display.
        enableOrDisablePreferences(sharedPreferences);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangedListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Returns result code 1 with an empty intent to the caller; other items return
                // false without calling super.
                setResult(1, new Intent());
                finish();
                return (true);
        }
        return (false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    // Tracker service control
    public void enableTrackerService(boolean flag)
    {
        log.debug("enableTrackerService(" + flag + ")");
        // A true flag starts the service only when it is not already running; false stops it
        // without checking.
        if (flag)
        {
            if (!isTrackerServiceRunning())
            {
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        // start service in foreground on Android 8.0/API 26 (Oreo) and above
                        startForegroundService(mTrackerServiceIntent);
                    }
                    else
                    {
                        startService(mTrackerServiceIntent);
                    }
                }
                catch (Throwable t)
                {
                    // A start failure is only logged at debug level and then swallowed.
                    log.debug("enableTrackerService(): error while starting the service", t);
                }
                // The UI broadcast is sent even after a failed start.
                forceUIUpdate();
            }
        }
        else
        {
            stopService(mTrackerServiceIntent);
            forceUIUpdate();
        }
    }

    public void forceUIUpdate()
    {
        // Sends an implicit broadcast with the TRACKER_UI action and no extras.
        Intent intent = new Intent();
        intent.setAction("com.wellaria.trackerpro.TRACKER_UI");
        sendBroadcast(intent);
    }

    public boolean isTrackerServiceRunning()
    {
        ActivityManager manager;
        boolean running;

        running = false;
        manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services; on recent Android versions only the
        // app's own services are listed, which is enough for this match by class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (TrackerService.class.getName().equals(service.service.getClassName()))
            {
                running = true;
                break;
            }
        }
        return (running);
    }

    public void sendTrackerServiceMessage(String message)
    {
        // When the service is not found, the message is dropped rather than queued.
        if (isTrackerServiceRunning())
        {
            Intent intent = new Intent();
            intent.setAction("com.wellaria.trackerpro.TRACKER_SERVICE");
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    public void broadcastPrefsUpdate()
    {
        sendTrackerServiceMessage("refresh_prefs");
    }
}
