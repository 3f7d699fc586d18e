/*
 * Drives RegisterActivity's sign-up wizard under Robolectric the way a user would, against
 * StandIn's account server. fillIn opens the wizard from LoginActivity's register button and
 * stores it in the activity field that click and type read, so it must run first. It then walks
 * each page up to the confirmation at pager index 6 and returns its random login. One test
 * confirms and checks what was stored; the other takes the login on the server first.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private RegisterActivity activity;

    private void click(int id) {
        View view = activity.findViewById(id);
        // Fails on a disabled view, so the test only presses what a user could press.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Searches the country picker's own dialog and taps the first row, as a user does. */
    private void pickCountry(String name) {
        // Types into the picker's own search field and idles the main looper so the filtered list
        // is laid out before its first row is tapped. The first row is only the wanted country
        // when the search narrows the list to it.
        activity.mCountryPicker.launchCountrySelectionDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.hbb20.R.id.editText_search)).setText(name);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView countries = dialog.findViewById(com.hbb20.R.id.recycler_countryDialog);
        countries.getChildAt(0).performClick();
        // Idles again so the dialog's dismissal has run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** From Login's register button through every page up to the confirmation. */
    private String fillIn() {
        // Starts StandIn's servers, or reuses those this process already started.
        TestUtil.standIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.register(null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();

        ((CheckBox) activity.findViewById(R.id.registerTermsAgreeCheckBox)).setChecked(true);
        click(R.id.registerTermsRegister);
        // Gives a login such as r3f2a9c1d: 9 allowed characters, new on each run, so a server kept
        // alive across tests does not already hold it.
        String name = "r" + UUID.randomUUID().toString().substring(0, 8);
        type(R.id.registerLoginEditText, name);
        click(R.id.registerLoginNext);
        // The login page asks the server before moving on, so the test polls until the pager
        // reaches page 2.
        TestUtil.waitFor(() -> activity.mViewPager.getCurrentItem() == 2);
        // PASSWORD has 7 characters, above the server's minimum of 6.
        type(R.id.registerPasswordEditText, TestUtil.PASSWORD);
        type(R.id.registerConfirmPasswordEditText, TestUtil.PASSWORD);
        click(R.id.registerPasswordNext);
        type(R.id.registerEmailEditText, name + "@example.com");
        click(R.id.registerEmailNext);
        pickCountry("Finland");
        assertEquals("FI", activity.mCountryPicker.getSelectedCountryNameCode());
        activity.registerCountryNext(null);
        assertEquals(name, ((EditText) activity.findViewById(R.id.registerObjectNameEditText)).getText().toString());
        click(R.id.registerProfileNext);
        assertEquals(6, activity.mViewPager.getCurrentItem());
        return name;
    }

    @Test
    public void registrationTracksThisPhoneAndOpensMonitoring() {
        String name = fillIn();
        click(R.id.registerConfirmRegister);
        TestUtil.waitFor(activity::isFinishing);

        assertEquals(MonitoringActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(StoredCredentials.accounts(prefs).contains(name));
        assertTrue(prefs.getBoolean("reports_enabled", false));
        // Takes the first cached object, expected to be the one registration created for this
        // phone.
        GpsHome.UserObj phone = GpsHome.getCachedData().userObjects.objects.values().iterator().next();
        assertEquals(name, phone.name);
        assertEquals(TrackerUtils.getImei(activity, prefs), phone.imei);
        assertEquals(GpsHome.TrackerModel.PHONE_APP, phone.modelId);
    }

    @Test
    public void aLoginTakenMeanwhileSendsBackToTheLoginPage() throws Exception {
        String name = fillIn();
        // Takes the same login on the server between the pages, with a valid password and e-mail,
        // so only the confirm step is refused with login_exists.
        GpsHome.register("RU", name, "another1", "other@example.com");
        click(R.id.registerConfirmRegister);
        TestUtil.waitFor(() -> activity.mViewPager.getCurrentItem() == 1);
        TextView error = activity.findViewById(R.id.registerLoginError);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.registration_login_already_exists), error.getText().toString());

        // the login page itself checks with the server too
        click(R.id.registerLoginNext);
        // Waiting for Next to be enabled again waits out the server check; the login is still
        // taken, so the pager stays on page 1.
        TestUtil.waitFor(() -> activity.findViewById(R.id.registerLoginNext).isEnabled());
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }
}
