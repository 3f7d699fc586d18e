/*
 * Checks how TrackerPreferenceActivity reacts when preferences are changed the way a user changes
 * them. JUnit makes a new instance per test, so each test gets its own settings activity from the
 * field initializer. Robolectric shadows then show what the activity started or asked for: a
 * restart after a language change, options greyed out, permission requests and the rationale
 * dialog shown before TrackerService may start. The @After method puts ui_lang back after every
 * test.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TrackerPreferenceActivity settings =
            Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get();

    @After
    public void systemLanguage() {
        ((ListPreference) settings.findPreference("ui_lang")).setValue("");
    }

    @Test
    public void choosingRussianRestartsWelcomeInRussian() {
        ((ListPreference) settings.findPreference("ui_lang")).setValue("ru");
        // A language choice restarts WelcomeActivity with FLAG_ACTIVITY_CLEAR_TASK, which clears
        // the task's other activities.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Builds WelcomeActivity from that very Intent, so its texts must come out in Russian.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, restart).setup().get();
        assertEquals("GPS-трекер", welcome.getSupportActionBar().getTitle());
        assertEquals("Трекер", ((Button) welcome.findViewById(R.id.trackerButton)).getText().toString());
        assertEquals("Мониторинг", ((Button) welcome.findViewById(R.id.monitoringButton)).getText().toString());
        // A MonitoringActivity built afterwards must also give ru as appLanguage.
        assertEquals("ru", MonitoringTest.bridge(Robolectric.buildActivity(MonitoringActivity.class).setup().get(), "appLanguage"));
    }

    @Test
    public void gpsOnlyGreysOutTheAccuracyOptions() {
        assertTrue(settings.findPreference("improve_accuracy_battery_level").isEnabled());
        ((CheckBoxPreference) settings.findPreference("gps_only")).setChecked(true);
        // gps_only greys out the three accuracy options but leaves idle_update_period enabled.
        assertFalse(settings.findPreference("improve_accuracy_battery_level").isEnabled());
        assertFalse(settings.findPreference("improve_accuracy_only_when_not_idle").isEnabled());
        assertFalse(settings.findPreference("recent_movement_threshold_enabled").isEnabled());
        assertTrue(settings.findPreference("idle_update_period").isEnabled());
    }

    @Test
    public void reportsWithoutPermissionsAskForLocationFirstAndStartNoService() {
        ((CheckBoxPreference) settings.findPreference("reports_enabled")).setChecked(true);
        // Idles so queued main-thread work runs first; with no permission granted, fine location
        // is asked for alone and no service starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());

        // granted at the last step, the service starts
        shadowOf(app).grantPermissions(TestUtil.PERMISSIONS);
        // The result names only INTERNET with 0, PackageManager.PERMISSION_GRANTED. With every
        // permission granted through the shadow, TrackerService then starts.
        settings.onRequestPermissionsResult(TrackerUtils.ALL_PERMISSIONS_REQUEST,
                new String[]{Manifest.permission.INTERNET}, new int[]{0});
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theBackgroundLocationRationaleComesBackAfterBeingClosedWithBack() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location is granted and the rationale flag is set for background location, so
        // ticking reports shows the background rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        CheckBoxPreference reports = (CheckBoxPreference) settings.findPreference("reports_enabled");
        reports.setChecked(true);
        AlertDialog rationale = TestUtil.latestDialog();
        assertEquals(app.getString(R.string.need_permissions_bg_text), shadowOf(rationale).getMessage().toString());
        // cancel is what Back does to a dialog; idling lets its cancel handling run.
        rationale.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Ticking again must show a new, open rationale, so a rationale closed with Back still
        // comes back.
        reports.setChecked(false);
        reports.setChecked(true);
        assertNotSame(rationale, TestUtil.latestDialog());
        assertTrue(TestUtil.latestDialog().isShowing());
        TestUtil.latestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fileOutputsAskForFilePermissions() {
        ((CheckBoxPreference) settings.findPreference("log_enabled")).setChecked(true);
        // log_enabled asks for write, then read external storage, in that order.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(settings).getLastRequestedPermission().requestedPermissions);
        ((CheckBoxPreference) settings.findPreference("log_enabled")).setChecked(false);
    }
}
