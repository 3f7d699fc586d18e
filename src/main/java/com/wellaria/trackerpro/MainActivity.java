/*
 * Keeps the tracker screen in step with TrackerService and with the messages saved for today.
 * onResume registers mBroadcastReceiver and then asks the running service, through
 * sendTrackerServiceMessage, to broadcast its state again. Each broadcast stores any fix in
 * mLastLocation, updates the report counters and ends in updateLocation. sendMessage writes the
 * typed text with the current fix through MessagesDbHelper, reloads the list and asks the service
 * for a precise location. Requests to the service go out only while isTrackerServiceRunning finds
 * it, so with the service stopped the screen shows only its layout and the database.
 */
package com.wellaria.trackerpro;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tracker: the state that TrackerService broadcasts, and today's messages, with a field to
 * send one.
 */
public class MainActivity extends BaseActivity {
    private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

    private SharedPreferences mPrefs;
    private LocationManager mLocationManager;
    private MessagesDbHelper mMessagesDbHelper;
    private MessagesCursorAdapter mMessagesAdapter;
    /**
     * Latest fix from the service's broadcasts. It stays null until one carries a "location"
     * extra, and it is read both for display and when a message is saved.
     */
    private Location mLastLocation;

    private ImageView mLocationStatusImage;
    private TextView mLatitude;
    private TextView mLongitude;
    private TextView mSentReportCount;
    private TextView mPendingReportCount;
    private TextView mLastReportSent;
    private EditText mMessageText;

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("BroadcastReceiver: " + intent.getAction());
            // A broadcast without a location leaves the previous fix in place.
            if (intent.hasExtra("location")) {
                mLastLocation = intent.getParcelableExtra("location");
            }
            // The counters change only when the broadcast carries the sent count. The pending
            // count and the last-sent time come from the same broadcast and default to 0.
            if (intent.hasExtra("sent_report_count")) {
                mSentReportCount.setText(getString(R.string.tracker_sent_reports, intent.getIntExtra("sent_report_count", 0)));
                mPendingReportCount.setText(getString(R.string.tracker_pending_reports, intent.getIntExtra("pending_report_count", 0)));
                long lastSent = intent.getLongExtra("last_report_sent_timestamp", 0);
                // A timestamp of 0, or a missing one, shows the no-report text instead of a
                // formatted date.
                mLastReportSent.setText(lastSent != 0
                        ? getString(R.string.tracker_last_report_sent, TrackerUtils.formatDateTime(lastSent))
                        : getString(R.string.tracker_no_report_sent));
            }
            // This runs for every broadcast, so the status icon follows the location manager even
            // when no new fix arrived.
            updateLocation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate()");
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Logging is configured with the device IMEI and stays off unless the "log_enabled"
        // preference is true.
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(this, mPrefs), mPrefs.getBoolean("log_enabled", false));

        // Window features must be requested before setContentView adds content, so this call stays
        // above it.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.tracker_title));
        setContentView(R.layout.main);

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mLocationStatusImage = findViewById(R.id.locationStatusImage);
        mLatitude = findViewById(R.id.latitudeText);
        mLongitude = findViewById(R.id.longitudeText);
        mSentReportCount = findViewById(R.id.sentReportCountText);
        mPendingReportCount = findViewById(R.id.pendingReportCountText);
        mLastReportSent = findViewById(R.id.lastReportSentText);
        mMessageText = findViewById(R.id.messageEditText);

        mMessagesDbHelper = new MessagesDbHelper(this);
        // onResume loads today's messages
        mMessagesAdapter = new MessagesCursorAdapter(this, null);
        ((ListView) findViewById(R.id.messagesList)).setAdapter(mMessagesAdapter);
        // With mLastLocation still null, this sets only the status icon, and the coordinate fields
        // keep their layout text.
        updateLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered before the "update_ui" request below so that the service's
        // answer is not missed.
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.wellaria.trackerpro.TRACKER_UI"));
        // Today's messages are queried again on every resume, so the list follows the current date
        // and any messages saved meanwhile.
        mMessagesAdapter.changeCursor(mMessagesDbHelper.getMessagesCursor(new Date()));
        sendTrackerServiceMessage("update_ui");
    }

    @Override
    protected void onPause() {
        // Broadcasts sent while the screen is paused are lost, and onResume makes up for that by
        // asking the service again.
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The adapter is given no cursor, so the list stops holding the messages query once the
        // screen is destroyed.
        mMessagesAdapter.changeCursor(null);
        super.onDestroy();
    }

    private void updateLocation() {
        // The status icon is recomputed from mLastLocation, which may be null, together with the
        // location manager. The coordinate texts change only when there is a fix.
        mLocationStatusImage.setImageResource(LocationStatus.getImageResource(
                TrackerUtils.locationStatus(mLastLocation, mLocationManager)));
        if (mLastLocation != null) {
            mLatitude.setText(TrackerUtils.formatLatitude(mLastLocation.getLatitude()));
            mLongitude.setText(TrackerUtils.formatLongitude(mLastLocation.getLongitude()));
        }
    }

    public void sendMessage(View view) {
        // Input made only of whitespace is ignored, just like an empty field.
        String text = mMessageText.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The offset is the default time zone's offset at this instant, in milliseconds, so
        // daylight saving is included: a zone at UTC+3 gives 10800000. The message also records
        // the location status and the last fix, which may be null.
        mMessagesDbHelper.saveMessage(new Message(0, now, TimeZone.getDefault().getOffset(now), text,
                TrackerUtils.locationStatus(mLastLocation, mLocationManager), mLastLocation));
        mMessageText.setText("");
        // The cursor is reloaded so that the new message appears in the list at once.
        mMessagesAdapter.changeCursor(mMessagesDbHelper.getMessagesCursor(new Date()));
        // the service's location update runs its pass that sends unsent messages
        sendTrackerServiceMessage("request_precise_location");
    }

    public boolean isTrackerServiceRunning() {
        // Scans every running service, with no limit in practice, and compares each class name
        // with TrackerService.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void sendTrackerServiceMessage(String msg) {
        // With no running service the request is dropped silently, and the caller gets no sign
        // that nothing was sent.
        if (isTrackerServiceRunning()) {
            Intent intent = new Intent();
            // The request travels in the "message" extra of a broadcast with this action.
            intent.setAction("com.wellaria.trackerpro.TRACKER_SERVICE");
            intent.putExtra("message", msg);
            sendBroadcast(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.action_tracker:
                intent = new Intent(this, MainActivity.class);
                // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new
                // one. NO_HISTORY keeps the started screen out of the back stack once the user
                // leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.action_monitoring:
                intent = new Intent(this, MonitoringActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case R.id.action_readme:
                TrackerUtils.showReadme(this, mPrefs);
                break;
            case R.id.action_about:
                TrackerUtils.showAbout(this, mPrefs);
                break;
            case R.id.action_settings:
                // Settings open without flags, so Back returns here.
                startActivity(new Intent(this, TrackerPreferenceActivity.class));
                break;
        }
        // Every choice, handled or not, ends in the superclass call, and its result is what this
        // method returns.
        return super.onOptionsItemSelected(item);
    }
}
