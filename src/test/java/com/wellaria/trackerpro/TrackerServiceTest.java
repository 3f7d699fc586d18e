package com.wellaria.trackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
    static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET,
            Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.ACTIVITY_RECOGNITION,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final StandIn standIn = TestUtil.standIn();
    private TrackerPreferenceActivity settings;
    private ServiceController<TrackerService> controller;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        settings = Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Ticks a setting as a user does, and creates the service if that started it. */
    TrackerService turnOn(String key) {
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
            controller = Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, TrackerService.class);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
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
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean received(StandIn.ReportReceiver receiver, String... parts) {
        return receiver.received().stream().anyMatch(r -> {
            for (String part : parts) {
                if (!r.contains(part)) return false;
            }
            return true;
        });
    }

    @Test
    public void reportsReachTheReceiverAndLeaveTheQueueEvenAfterAnOutage() throws Exception {
        TrackerService service = turnOn("reports_enabled");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_text_idle), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        String imei = TrackerUtils.getImei(app, prefs);
        feed(55.75, 37.61);
        TestUtil.waitFor(() -> received(standIn.reports, "GHA01r," + imei + ",", ",E03736.6000,N05545.0000,"));
        TestUtil.waitFor(() -> service.mReportDbHelper.getQueuedReportCount(TrackerService.PORT) == 0);

        standIn.reports.stop();
        try {
            feed(59.95, 30.3);
            assertTrue(service.mReportDbHelper.getQueuedReportCount(TrackerService.PORT) > 0);
        } finally {
            standIn.reports.start();
        }
        feed(59.96, 30.31);
        TestUtil.waitFor(() -> received(standIn.reports, ",E03018.0000,N05957.0000,"));
        TestUtil.waitFor(() -> service.mReportDbHelper.getQueuedReportCount(TrackerService.PORT) == 0);
    }

    @Test
    public void aGpxTrackHoldsEveryPointAsAWholeDocument() throws Exception {
        turnOn("gpx_enabled");
        feed(55.75, 37.61);
        feed(55.76, 37.62);
        File[] tracks = new File(Environment.getExternalStorageDirectory(), "Documents/GPShomeTracker/track").listFiles();
        assertEquals(1, tracks.length);
        org.w3c.dom.NodeList points = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tracks[0])
                .getElementsByTagName("trkpt");
        assertEquals(2, points.getLength());
        assertEquals("55.760000", ((org.w3c.dom.Element) points.item(1)).getAttribute("lat"));
    }

    @Test
    public void theDebugLogGrowsAndReportsAlsoGoToTheDebugPort() throws Exception {
        turnOn("reports_enabled");
        turnOn("log_enabled");
        try {
            File[] logs = new File(Environment.getExternalStorageDirectory(), "Documents/GPShomeTracker/debug").listFiles();
            assertEquals(1, logs.length);
            long size = logs[0].length();
            feed(43.1, 131.9);
            TestUtil.waitFor(() -> received(standIn.debugReports, ",E13154.0000,N04306.0000,"));
            assertTrue(logs[0].length() > size);
        } finally {
            ((CheckBoxPreference) settings.findPreference("log_enabled")).setChecked(false);
        }
    }

    @Test
    public void turningReportsOffStopsTheService() {
        TrackerService service = turnOn("reports_enabled");
        ((CheckBoxPreference) settings.findPreference("reports_enabled")).setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
