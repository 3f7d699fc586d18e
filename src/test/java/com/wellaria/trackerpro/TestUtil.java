package com.wellaria.trackerpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** Helpers shared by the tests: the stand-in servers, waiting, dialogs and accounts. */
final class TestUtil {
    static final String PASSWORD = "secret1";

    private TestUtil() {
    }

    static StandIn standIn() {
        try {
            return StandIn.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for about 20 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // counted, not timed: Robolectric's clock stands still unless a test moves it
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i > 1000) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills GpsHome's login prompt and presses OK. */
    static void answerLoginPrompt(String login, String password) {
        AlertDialog prompt = latestDialog();
        LinearLayout fields = (LinearLayout) shadowOf(prompt).getView();
        ((EditText) fields.getChildAt(0)).setText(login);
        ((EditText) fields.getChildAt(1)).setText(password);
        clickPositive(prompt);
    }

    /** A new account on the stand-in, with PASSWORD, logged in. */
    static String newAccount() throws Exception {
        standIn();
        String login = "u" + UUID.randomUUID().toString().substring(0, 8);
        GpsHome.register("RU", login, PASSWORD, login + "@example.com");
        GpsHome.updateCredentials(login, PASSWORD);
        GpsHome.login();
        return login;
    }
}
