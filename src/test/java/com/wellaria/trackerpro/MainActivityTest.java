/*
 * Runs TrackerService with reports enabled and opens the tracker screen the way the welcome screen
 * does. It checks that fed locations reach the coordinate and report-count views, and that a typed
 * message is listed and then goes out in a report. The service controller is kept in a field so
 * that the @After method can destroy it.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Created once per test, because JUnit builds a fresh instance for each. Its reports are
     * searched at the end.
     */
    private final StandIn standIn = TestUtil.standIn();
    private ServiceController<TrackerService> service;

    @After
    public void stopService() {
        service.destroy();
    }

    @Test
    public void showsTheServiceStateAndSendsATypedMessage() throws Exception {
        TestUtil.grantEverything();
        service = TestUtil.turnOn(Robolectric.buildActivity(TrackerPreferenceActivity.class).setup().get(), "reports_enabled");

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.trackerButton).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        // Built from the intent the welcome screen started, so whatever extras that intent carries
        // reach MainActivity.
        MainActivity tracker = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TextView latitude = tracker.findViewById(R.id.latitudeText);
        TextView sent = tracker.findViewById(R.id.sentReportCountText);
        TextView pending = tracker.findViewById(R.id.pendingReportCountText);

        // the service's reports (start, no fix yet, then the location) are acked one by one
        TestUtil.feed(55.75, 37.61);
        // Latitude is shown with five decimals. The sent count must be a positive number without
        // leading zeros, and nothing may be left waiting.
        TestUtil.waitFor(() -> latitude.getText().toString().equals("N55.75000°")
                && sent.getText().toString().matches("Reports sent: [1-9]\\d*")
                && pending.getText().toString().equals("Reports waiting: 0"));
        // Longitude is set in the same update as latitude, so it needs no wait of its own.
        assertEquals("E37.61000°", ((TextView) tracker.findViewById(R.id.longitudeText)).getText().toString());

        ((EditText) tracker.findViewById(R.id.messageEditText)).setText("Груз сдан");
        tracker.sendMessage(null);
        ListView messages = tracker.findViewById(R.id.messagesList);
        // There is one row, because Robolectric's fresh database holds only the message just
        // saved.
        assertEquals(1, messages.getAdapter().getCount());
        TextView text = messages.getAdapter().getView(0, null, messages).findViewById(R.id.messagesListItemText);
        assertEquals("Груз сдан", text.getText().toString());

        // the precise location that the screen asked for sends the message
        TestUtil.feed(55.7501, 37.6101);
        // Waits for a report that contains both fragments, the second being the message text
        // between commas.
        TestUtil.waitFor(() -> TestUtil.received(standIn.reports, ",4,13,00,", ",Груз сдан,"));
        // An empty queue for TrackerService.PORT means nothing is left to send.
        TestUtil.waitFor(() -> service.get().mReportDbHelper.getQueuedReportCount(TrackerService.PORT) == 0);
    }
}
