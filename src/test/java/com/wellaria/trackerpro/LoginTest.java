/*
 * Drives LoginActivity through two paths: a sign-in by prompt and a tap on a saved account. Each
 * test checks what that path stores through StoredCredentials and that it ends by starting
 * MonitoringActivity in a fresh task. assertOpened and assertPromptSays hold the checks the tests
 * share.
 */
package com.wellaria.trackerpro;

import static com.wellaria.trackerpro.TestUtil.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * These are passed to StoredCredentials, both to seed saved accounts and to read them back.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static void assertOpened(LoginActivity activity, Class<?> screen) {
        // Takes the next started intent off Robolectric's queue, so each call checks a single
        // start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // a new task in place of the old one, so Back does not return to the login screens
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask keeps only the two task flags, so other flags on the intent do not fail the
        // check.
        assertEquals(task, next.getFlags() & task);
    }

    /** The prompt comes back, saying why. */
    private static void assertPromptSays(String message) {
        // Waits instead of asserting at once, because the prompt reopens only after the attempt
        // has been answered.
        TestUtil.waitFor(() -> TestUtil.latestDialog().isShowing()
                && message.equals(shadowOf(TestUtil.latestDialog()).getMessage()));
    }

    @Test
    public void signInFromTheStartPageStoresTheAccountAndOpensMonitoring() throws Exception {
        String login = TestUtil.newAccount();
        GpsHome.updateCredentials("", "");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Called as the button's handler would be, with no view.
        activity.signIn(null);
        // The answers go in this order: an unknown login, then a wrong password, then the right
        // pair. Each refusal reopens the prompt with its own reason.
        TestUtil.answerLoginPrompt(login + "x", PASSWORD);
        assertPromptSays(activity.getString(R.string.login_unknown_username));
        TestUtil.answerLoginPrompt(login, "wrong-password");
        assertPromptSays(activity.getString(R.string.login_wrong_password));

        TestUtil.answerLoginPrompt(login, PASSWORD);
        // The screen finishes only once sign-in succeeds, so the test waits before reading the
        // started intent.
        TestUtil.waitFor(activity::isFinishing);
        assertOpened(activity, MonitoringActivity.class);
        assertTrue(StoredCredentials.accounts(prefs).contains(login));
        assertEquals(PASSWORD, StoredCredentials.getPassword(login, prefs));
    }

    @Test
    public void aSavedAccountLogsInAtOnce() throws Exception {
        String login = TestUtil.newAccount();
        GpsHome.updateCredentials("", "");
        StoredCredentials.add(login, PASSWORD, prefs);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ListView accounts = activity.findViewById(R.id.accountsListView);
        // The row is looked up by its value, so the test does not depend on the order of the list.
        int position = ((android.widget.ArrayAdapter<String>) accounts.getAdapter()).getPosition(login);
        // An ArrayAdapter's item id equals its position, so the same number is passed for both.
        accounts.performItemClick(null, position, position);
        TestUtil.waitFor(activity::isFinishing);
        assertOpened(activity, MonitoringActivity.class);
        // Picking a saved account also makes it the last used one.
        assertEquals(login, StoredCredentials.getLastUsedAccount(prefs));
    }
}
