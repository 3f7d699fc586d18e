/*
 * Runs TrackerService as the settings screen starts it and checks what it sends and writes. setUp
 * grants every permission and turns the location providers on. Each test ticks a preference
 * through turnOn, which keeps the service's controller for tearDown to destroy. Locations come in
 * through TestUtil.feed. Results are read from StandIn's report receivers, from the service's
 * queued report count and from files under external storage.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import java.io.File;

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
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final StandIn standIn = TestUtil.standIn();
    private TrackerPreferenceActivity settings;
    private ServiceController<TrackerService> controller;

    @Before
    public void setUp() {
        TestUtil.grantEverything();
        settings = Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get();
    }

    private TrackerService turnOn(String key) {
        ServiceController<TrackerService> started = TestUtil.turnOn(settings, key);
        // A later tick may start no new service, so the earlier controller is kept; the first
        // turnOn of a test must therefore start the service, or get() fails on null.
        controller = started != null ? started : controller;
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    @Test
    public void reportsReachTheReceiverAndLeaveTheQueueEvenAfterAnOutage() throws Exception {
        TrackerService service = turnOn("reports_enabled");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_text_idle), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        String imei = TrackerUtils.getImei(app, prefs);
        TestUtil.feed(55.75, 37.61);
        // 55.75, 37.61 is 55 degrees 45.0 minutes north and 37 degrees 36.6 minutes east, sent as
        // N05545.0000 and E03736.6000.
        TestUtil.waitFor(() -> TestUtil.received(standIn.reports, "GHA01r," + imei + ",", ",E03736.6000,N05545.0000,"));
        TestUtil.waitFor(() -> service.mReportDbHelper.getQueuedReportCount(TrackerService.PORT) == 0);

        // With the receiver's port and connections closed, the next fix has to stay queued.
        standIn.reports.stop();
        try {
            TestUtil.feed(59.95, 30.3);
            assertTrue(service.mReportDbHelper.getQueuedReportCount(TrackerService.PORT) > 0);
        } finally {
            // Restarted in finally because the receiver lives for the whole process and later
            // tests need it listening.
            standIn.reports.start();
        }
        TestUtil.feed(59.96, 30.31);
        // These fields are the outage's 59.95, 30.3 (57.0 and 18.0 minutes), not the fix just fed,
        // which gives 57.6 and 18.6. The queued report is sent once the receiver is back.
        TestUtil.waitFor(() -> TestUtil.received(standIn.reports, ",E03018.0000,N05957.0000,"));
        TestUtil.waitFor(() -> service.mReportDbHelper.getQueuedReportCount(TrackerService.PORT) == 0);
    }

    @Test
    public void aGpxTrackHoldsEveryPointAsAWholeDocument() throws Exception {
        turnOn("gpx_enabled");
        TestUtil.feed(55.75, 37.61);
        TestUtil.feed(55.76, 37.62);
        File[] tracks = new File(Environment.getExternalStorageDirectory(), "Documents/GPShomeTracker/track").listFiles();
        assertEquals(1, tracks.length);
        // Parsed as a complete XML document right after two fixes; the second trkpt has lat
        // 55.760000.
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
            TestUtil.feed(43.1, 131.9);
            // 43.1, 131.9 gives N04306.0000 and E13154.0000, and this report arrives on
            // debugReports.
            TestUtil.waitFor(() -> TestUtil.received(standIn.debugReports, ",E13154.0000,N04306.0000,"));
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
        // Unticking reports records a stopService call, and the service has also stopped itself.
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
