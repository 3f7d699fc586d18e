/*
 * Checks WelcomeActivity's buttons and menu items, and its readme and about dialogs. Each test
 * gets a fresh activity from the field initializer. assertOpens takes the next started Intent, so
 * it checks the screen opened by the click just before it. The dialogs must show the device id
 * with tappable links, and the id's form and Luhn digit are checked.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

    private void assertOpens(Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        assertEquals("GPS Tracker", activity.getSupportActionBar().getTitle());
        activity.findViewById(R.id.trackerButton).performClick();
        assertOpens(MainActivity.class);
        activity.findViewById(R.id.monitoringButton).performClick();
        assertOpens(MonitoringActivity.class);

        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_tracker);
        assertOpens(MainActivity.class);
        shadow.clickMenuItem(R.id.action_monitoring);
        assertOpens(MonitoringActivity.class);
        shadow.clickMenuItem(R.id.action_settings);
        assertOpens(TrackerPreferenceActivity.class);
    }

    private static TextView messageOf(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Fails unless the message uses LinkMovementMethod, which makes links in its text
        // tappable.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        return message;
    }

    /** The Luhn check over all 15 digits. */
    private static boolean luhnValid(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            // From the right, every second digit is doubled, with 9 taken off results above 9. For
            // 59 this gives 9 + (10 - 9) = 10, a multiple of 10, so 59 is valid.
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    @Test
    public void readmeAndAboutShowTheDeviceIdAndVersion() {
        shadowOf(activity).clickMenuItem(R.id.action_readme);
        String readme = messageOf(TestUtil.latestDialog()).getText().toString();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String imei = prefs.getString("tracker_imei", "");
        // A generated id is 00 followed by 13 digits, 15 in all, and passes the check.
        assertTrue(imei.matches("00\\d{13}") && luhnValid(imei));
        assertTrue(readme.contains(imei));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        String about = messageOf(TestUtil.latestDialog()).getText().toString();
        assertTrue(about.contains("version 1.0") && about.contains(imei));

        // a stored id stays
        prefs.edit().putString("tracker_imei", "356938035643809").commit();
        // With an id written into tracker_imei, About shows that id, not a newly made one.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertTrue(messageOf(TestUtil.latestDialog()).getText().toString().contains("356938035643809"));
    }
}
