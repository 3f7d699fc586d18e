package com.wellaria.trackerpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/** Helpers shared by the tests: the stand-in servers, waiting, dialogs and accounts. */
final class TestUtil {
    static final String PASSWORD = "secret1";

    private TestUtil() {
    }

    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Every permission granted, as a user grants them, and location on. */
    static void grantEverything() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Ticks a setting as a user does. If that started TrackerService, creates it as Android would
     * and lists it as running; returns its controller, else null.
     */
    static ServiceController<TrackerService> turnOn(TrackerPreferenceActivity settings, String key) {
        Application app = RuntimeEnvironment.getApplication();
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<TrackerService> controller = null;
        if (started != null) {
            controller = Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, TrackerService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * A network location at that place, five minutes after the last one. The service drops a
     * second report stamped with the same wall-clock second, and that clock is the real one.
     */
    static void feed(double latitude, double longitude) throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the receiver got a report holding every part. */
    static boolean received(StandIn.ReportReceiver receiver, String... parts) {
        return receiver.received().stream().anyMatch(report -> {
            for (String part : parts) {
                if (!report.contains(part)) {
                    return false;
                }
            }
            return true;
        });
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
