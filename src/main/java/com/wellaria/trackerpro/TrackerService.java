/*
 * Runs as a foreground Android service that tracks the device's position and movement state and
 * queues comma-separated position reports for delivery to a remote host over TCP. Fixes arrive
 * from the fused location client or LocationManager listeners, pass through storeLocation() and
 * bestRecentLocation(), and perhapsQueueAReport() hands the chosen fix to queueReport(), which
 * stores a report line in a database and optionally appends the fix to a GPX track. Two
 * SendReportsThread instances, one per port, send queued lines and delete each one when the server
 * acknowledges its id, sleeping on a shared monitor that sendQueuedReports() notifies. Sensors,
 * activity recognition, speed and power state set bits in mStateFlags, and each change through
 * setStateFlags() re-arms the alarm, re-checks location requests and reposts the notification.
 * Settings are reloaded by refreshPrefs(), and several paths stop the service when both reporting
 * and GPX output are off.
 */
package com.wellaria.trackerpro;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackerService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final Logger log = LoggerFactory.getLogger(TrackerService.class);

    /**
     * Server ports: each gets its own SendReportsThread and its own queue in ReportsDbHelper;
     * copies go to DBG_PORT only while logging is enabled.
     */
    public static final int PORT = 20100;
    public static final int DBG_PORT = 20130;
    private static final int TRACKER_NOTIFICATION_ID = 1;

    // FLAG definitions (see setStateFlags())
    private static final int FLAG_MOVEMENT_ANY = 0x7f;
    /**
     * Each movement source owns one bit; FLAG_MOVEMENT_ANY (0x7f) covers the seven bits 0x01
     * through 0x40, so any one of them marks the device as moving, while FLAG_EXT_POWER (0x400)
     * lies outside that mask and is tested on its own.
     */
    private static final int FLAG_MOVEMENT_ACC = 0x01;
    private static final int FLAG_MOVEMENT_GYRO = 0x02;
    private static final int FLAG_MOVEMENT_COMPASS = 0x04;
    private static final int FLAG_MOVEMENT_WIFI = 0x08;
    private static final int FLAG_MOVEMENT_GAPI = 0x10;
    private static final int FLAG_MOVEMENT_MOTION_SENSOR = 0x20;
    private static final int FLAG_MOVEMENT_SPEED = 0x40; // location speed over threshold
    private static final int FLAG_EXT_POWER = 0x400; // device connected to external power

    private Context mContext; // application context
    private NotificationManager mNotificationManager;
    private String mNotificationChannelId;
    private PendingIntent mMainActivityPendingIntent;
    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;
    private LocationManager mLocationManager;
    private PowerManager mPowerManager;
    ReportsDbHelper mReportDbHelper;
    private MessagesDbHelper mMessagesDbHelper;
    private AlarmManager mAlarmManager;
    /**
     * Repeating wakeup alarm created in onCreate(); updateTimers() re-arms it with the same
     * PendingIntent, which replaces the earlier schedule.
     */
    private PendingIntent mAlarmIntent;
    /**
     * Defaults only; refreshPrefs() overwrites these from preferences given in seconds (300 and 30
     * by default).
     */
    private int mIdleUpdatePeriodMillis = 5 * 60 * 1000;
    private int mActiveUpdatePeriodMillis = 30 * 1000;
    /**
     * Battery percentage at or above which allowHighAccuracy() permits high-accuracy requests when
     * not on external power.
     */
    private int mAllowHighAccuracyAboveBatteryLevel = 50;
    private boolean mOnlyAllowHighAccuracyWhenNotIdle = true;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mGyroscope;
    private Sensor mMotionDetect;
    private Sensor mStationaryDetect;
    private LocationRequest mLocationRequest;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set true once GoogleApiClient connects and false on connection failure; useLocationClient()
     * also requires the client to be connected and GPS-only mode to be off.
     */
    private boolean mUseLocationClient = false;
    private PendingIntent mActivityRecognitionPendingIntent;
    /**
     * Percentage computed by the battery broadcast; stays 100 until the first
     * ACTION_BATTERY_CHANGED arrives.
     */
    int mBatteryLevel = 100;
    /**
     * Cleared while the screen is off so updateUI() skips its broadcast.
     */
    boolean mEnableUIUpdates = true;
    GPXWriter mGpxWriter = null;
    /**
     * Guards mGpxWriter, which is created, written and closed from several callbacks.
     */
    final Object mGpxWriterLock = new Object();

    /**
     * Single dispatcher for system broadcasts (battery, screen, location providers) and for the
     * app's own TRACKER_SERVICE commands, alarm ticks and activity-recognition results, all
     * registered in onCreate().
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("BroadcastReceiver: " + intent.getAction());

            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // The default of -1 matches neither branch, so a missing extra leaves the
                // external-power bit as it was; only 0 means unplugged.
                int pluggedFlag = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if (pluggedFlag == BatteryManager.BATTERY_PLUGGED_AC
                        || pluggedFlag == BatteryManager.BATTERY_PLUGGED_USB
                        || pluggedFlag == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    setStateFlags(mStateFlags | FLAG_EXT_POWER);
                } else if (pluggedFlag == 0) {
                    setStateFlags(mStateFlags & ~FLAG_EXT_POWER);
                }
                int batLev = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                int batScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Normalises to a percentage, for example level 45 on a scale of 50 gives 90.
                mBatteryLevel = batLev * 100 / batScale;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                mEnableUIUpdates = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mEnableUIUpdates = false;
            } else if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // When the location on/off state changes, update the notification
                updateNotification(true);
            } else if (intent.getAction().equals("com.wellaria.trackerpro.TRACKER_SERVICE")) {
                // Commands sent by other parts of the app in the "message" extra; unknown values
                // are ignored.
                Bundle extras = intent.getExtras();
                String message = extras.getString("message");
                if (message != null) {
                    if (message.equals("refresh_prefs")) {
                        // New preferences may change intervals and flags, so timers and location
                        // requests are rebuilt right after reloading.
                        refreshPrefs();
                        forceTimerUpdate();
                    } else if (message.equals("update_ui")) {
                        updateUI();
                    } else if (message.equals("request_precise_location")) {
                        requestPreciseLocation();
                    }
                }
            } else if (intent.getAction().equals("com.wellaria.trackerpro.TRACKER_ALARM")) {
                log.debug("TRACKER_ALARM");
                // Every alarm tick lands here; performPeriodicTasks() throttles itself to once per
                // half interval.
                performPeriodicTasks();
            } else if (intent.getAction().equals("com.wellaria.trackerpro.DETECTED_ACTIVITY")) {
                log.debug("DETECTED_ACTIVITY");
                if (ActivityRecognitionResult.hasResult(intent)) {
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                    handleDetectedActivities(result.getMostProbableActivity(), result.getProbableActivities());
                }
            }
        }
    };
    /**
     * Latest fix kept per provider by storeLocation(); bestRecentLocation() chooses among them.
     */
    private Location mLastFusedLocation = null;
    private Location mLastGpsLocation = null;
    private Location mLastNetworkLocation = null;
    /**
     * Metres per second; refreshPrefs() replaces it by scaling the speed preference.
     */
    private float mMotionSpeedThreshold = 1.0f;

    /**
     * Files a fix under its provider and, for fixes younger than 5 s, sets or clears the speed
     * movement flag; older fixes are stored without touching the flag, since an old speed says
     * nothing about the present.
     */
    private void storeLocation(Location location) {
        if (null == location) return;

        if (TrackerUtils.locationAgeMillis(location) < 5000) {
            log.debug("storeLocation(): location is recent and has speed of "
                    + (location.hasSpeed() ? location.getSpeed() : 0));
            // With the default preference of 3, mMotionSpeedThreshold is about 0.83 m/s, so a fix
            // reporting 1.2 m/s sets FLAG_MOVEMENT_SPEED and a recent fix without speed clears it.
            if (location.hasSpeed() && location.getSpeed() >= mMotionSpeedThreshold) {
                log.debug("storeLocation(): detected movement");
                setStateFlags(mStateFlags | FLAG_MOVEMENT_SPEED);
            } else {
                log.debug("storeLocation(): detected stationary state");
                setStateFlags(mStateFlags & ~FLAG_MOVEMENT_SPEED);
            }
        }

        // Provider names route the fix; any provider other than gps, fused and network is logged
        // and not kept.
        switch (location.getProvider()) {
            case LocationManager.GPS_PROVIDER:
                mLastGpsLocation = location;
                break;
            case "fused":
                mLastFusedLocation = location;
                break;
            case LocationManager.NETWORK_PROVIDER:
                mLastNetworkLocation = location;
                break;
            default:
                log.error("storeLocation(): unrecognized location provider: " + location);
                break;
        }
    }

    /**
     * In GPS-only mode returns the last GPS fix or null. Otherwise takes the fused fix when the
     * fused client is active and has one, else the network fix, and prefers GPS over it when GPS
     * accuracy is no worse than the other fix's (or than 100 m) and the GPS fix is not older than
     * it by more than the recency window.
     */
    private Location bestRecentLocation() {
        long monotonicNanosNow = TrackerUtils.systemElapsedRealtimeNanos();
        // GPS-only mode never falls back to network or fused fixes; with no GPS fix yet the method
        // ends with null.
        if (mRequireGpsLocation) {
            if (null != mLastGpsLocation) {
                log.debug("bestRecentLocation(): gps age "
                        + (monotonicNanosNow - TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation)) / 1000000L
                        + " ms");
                log.debug("bestRecentLocation(): using (required) gps location: " + mLastGpsLocation);
                return mLastGpsLocation;
            }
        } else {
            Location location = (useLocationClient() && null != mLastFusedLocation) ? mLastFusedLocation : mLastNetworkLocation;
            if (null != mLastGpsLocation) {
                log.debug("bestRecentLocation(): gps age "
                        + (monotonicNanosNow - TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation)) / 1000000L
                        + " ms");
            }
            if (null != location) {
                log.debug("bestRecentLocation(): fused/network age "
                        + (monotonicNanosNow - TrackerUtils.locationElapsedRealtimeNanos(location)) / 1000000L
                        + " ms");
            }

            // Recency window is 2.5 wakeup intervals capped at 60 s, in nanoseconds: a 30 s
            // interval gives 75 s, capped to 60 s, while a 10 s interval gives 25 s.
            long recentNanos = (long) Math.min(60000.0, (currentWakeupIntervalMillis() * 2.5)) * 1000000L;
            // Example: a GPS fix 20 m accurate and 40 s older than a 500 m network fix wins with a
            // 60 s window; the same GPS fix 90 s older loses and the network fix is returned. GPS
            // accuracy up to 100 m is accepted even if the other fix is sharper.
            if (null != mLastGpsLocation
                    && (null == location
                    || (mLastGpsLocation.getAccuracy() <= Math.max(location.getAccuracy(), 100) && (((TrackerUtils.locationElapsedRealtimeNanos(mLastGpsLocation) + recentNanos) > TrackerUtils.locationElapsedRealtimeNanos(location)))))) {
                log.debug("bestRecentLocation(): using gps location: " + mLastGpsLocation);
                return mLastGpsLocation;
            } else if (null != location) {
                log.debug("bestRecentLocation(): using fused/network location: " + location);
                return location;
            }
        }
        log.debug("bestRecentLocation(): no location available");
        return null;
    }

    /**
     * Object and elapsed-realtime time of the last report queued by perhapsQueueAReport();
     * updateUI(), queueReport() and performPeriodicTasks() read them.
     */
    Location mLastReportedLocation = null;
    long mLastReportedLocationTimestamp = 0;

    /**
     * Rate-limits reports relative to the current wakeup interval. With a 30 s interval a report
     * goes out once 23.4 s (0.78 of it) have passed, or already after 9.6 s (0.32) when the best
     * fix is a GPS fix object other than the last one reported, and always when nothing has been
     * reported yet.
     */
    private void perhapsQueueAReport() {
        Location location = bestRecentLocation();
        if (null != location) {
            long interval = currentWakeupIntervalMillis();
            long now = SystemClock.elapsedRealtime();
            if (((now - mLastReportedLocationTimestamp) >= (interval * 0.78))
                    || (((location.getProvider().equals(LocationManager.GPS_PROVIDER) && ((now - mLastReportedLocationTimestamp) >= (interval * 0.32))) && (location != mLastReportedLocation)))
                    || null == mLastReportedLocation) // queue the initial report
            {
                log.debug("perhapsQueueAReport(): " + location
                        + ((null != mLastReportedLocation) ? (" distance to previously reported one: " + location.distanceTo(mLastReportedLocation)) : "")
                        + " " + (now - mLastReportedLocationTimestamp)
                        + " ms ago");
                log.debug("perhapsQueueAReport(): previous report was " + (now - mLastReportedLocationTimestamp) + " ms ago ("
                        + (now - mLastReportedLocationTimestamp - interval) + " ms from the requested interval)");
                queueReport(location);
                // Recording the object and time here is what the next call compares against; the
                // no-fix branch below sets neither.
                mLastReportedLocation = location;
                mLastReportedLocationTimestamp = now;
                updateUI();
            }
        } else {
            // With no fix at all a blank gps Location is still queued so a report line is
            // produced; it leaves the last-reported fields untouched, and queueReport() drops a
            // second one within the same second.
            location = new Location("gps");
            queueReport(location);
        }
    }

    /**
     * Broadcasts the last report, sent and pending counts and the last send time to the app's own
     * package, only while the screen is on.
     */
    private void updateUI() {
        if (mEnableUIUpdates) {
            Intent intent = new Intent();
            intent.setAction("com.wellaria.trackerpro.TRACKER_UI");
            intent.setPackage(getPackageName());
            if (null != mLastReportedLocation) {
                // Locks the Location while it is parcelled into the intent.
                synchronized (mLastReportedLocation) {
                    intent.putExtra("location", mLastReportedLocation);
                }
            }
            intent.putExtra("sent_report_count", mSentReportCount);
            intent.putExtra("pending_report_count", getQueuedReportCount(PORT));
            intent.putExtra("last_report_sent_timestamp", (null != mLastReportSent ? mLastReportSent.getTime() : 0));
            log.debug("updateUI(): " + intent.getExtras().toString());
            sendBroadcast(intent);
        }
    }

    /**
     * Turns a raw sensor stream into one movement flag. Each event's vector magnitude is compared
     * with a low-pass average; deviations above mThreshold divided by the sensitivity count into
     * the newest of ten one-second slots, and the flag is set while more than seven slots (eight
     * or more) hold at least one such event.
     */
    private class MovementDetectingSensorEventListener implements SensorEventListener {
        private float mLowpassMag = 0.0f;
        private int mMaxHistoryLength = 10;
        private int mSegmentCountThreshold = 7;
        private float mThreshold;
        private int mFlag;
        /**
         * Slot length in ms; a new slot opens when an event arrives more than this long after the
         * current slot began.
         */
        private long mHistorySegmentLength = 1000;
        private long mLastHistorySegmentStartTimestamp = 0;
        private long[] mHistoryEventCounts;

        MovementDetectingSensorEventListener(float threshold, int flag) {
            mThreshold = threshold;
            mFlag = flag;
            mHistoryEventCounts = new long[mMaxHistoryLength];
        }

        private float magnitude(float[] v) {
            float magnitudeSquared = 0;
            for (float vcomp : v) {
                magnitudeSquared += vcomp * vcomp;
            }
            return (float) Math.sqrt(magnitudeSquared);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Exponential smoothing: with alpha 0.8 an average of 9.8 meeting a magnitude of 10.8
            // moves only to 10.0, so the 0.8 difference exceeds the accelerometer's 0.25 threshold
            // and counts as movement.
            float alpha = 0.8f;
            mLowpassMag = mLowpassMag * alpha + magnitude(event.values) * (1 - alpha);
            // Sensitivity divides the threshold, so a sensitivity of 2 halves the deviation
            // needed.
            boolean isMoving = Math.abs(magnitude(event.values) - mLowpassMag) > (mThreshold / mMovementDetectionSensitivity);
            long now = SystemClock.elapsedRealtime();
            if ((now - mLastHistorySegmentStartTimestamp) > mHistorySegmentLength) {
                // Shift slots left, dropping the oldest, and open an empty newest slot.
                System.arraycopy(mHistoryEventCounts, 1, mHistoryEventCounts, 0, mHistoryEventCounts.length - 1);
                mHistoryEventCounts[mHistoryEventCounts.length - 1] = 0;
                mLastHistorySegmentStartTimestamp = now;
            }
            if (isMoving) {
                mHistoryEventCounts[mHistoryEventCounts.length - 1]++;
            }

            int movingSegmentCount = 0;
            for (long historyCount : mHistoryEventCounts) {
                if (historyCount > 0) {
                    movingSegmentCount++;
                }
            }
            // Logs only the transition into movement; the flag update below runs on every event,
            // and setStateFlags() ignores unchanged values.
            if (((mStateFlags & mFlag) == 0) && movingSegmentCount > mSegmentCountThreshold) {
                log.debug("MovementDetectingSensorEventListener(): " + event.sensor.getName() + ": movement detected");
            }
            setStateFlags((movingSegmentCount > mSegmentCountThreshold) ? (mStateFlags | mFlag) : (mStateFlags & ~mFlag));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }
    }

    /**
     * Per-sensor thresholds: 0.25 for accelerometer magnitude and 1.0 for gyroscope magnitude,
     * both before division by sensitivity.
     */
    SensorEventListener mAccelerometerListener = new MovementDetectingSensorEventListener(0.25f, FLAG_MOVEMENT_ACC);
    SensorEventListener mGyroscopeListener = new MovementDetectingSensorEventListener(1.0f, FLAG_MOVEMENT_GYRO);

    /**
     * Read by both movement listeners on each event; the default of 1 leaves thresholds unchanged.
     */
    private float mMovementDetectionSensitivity = 1.0f;

    /**
     * Motion and stationary detect sensors set and clear the same FLAG_MOVEMENT_MOTION_SENSOR bit;
     * below API 24 their sensor fields stay null.
     */
    private SensorEventListener mMotionDetectListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            log.debug("mMotionDetectListener(): movement detected");
            setStateFlags(mStateFlags | FLAG_MOVEMENT_MOTION_SENSOR);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorEventListener mStationaryDetectListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            log.debug("mStationaryDetectListener(): stationary state detected");
            setStateFlags(mStateFlags & ~FLAG_MOVEMENT_MOTION_SENSOR);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };


    /**
     * Asks for a one-off accurate fix on top of the regular updates; results go through the
     * precise listeners into the same storeLocation() and perhapsQueueAReport() path. With the
     * fused client it issues a single high-accuracy fused request plus a GPS single update,
     * otherwise single network and GPS updates. Any failure is logged and swallowed so the calling
     * callback carries on.
     */
    private void requestPreciseLocation() {
        log.debug("requestPreciseLocation(): useLocationClient(): " + useLocationClient());
        // Returns quietly if neither fine nor coarse location permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log.debug("requestPreciseLocation(): NO PERMISSIONS!");
            return;
        }
        try {
            if (useLocationClient()) {
                long interval = currentWakeupIntervalMillis();
                // setMaxUpdates(1) ends the request after one fix, and waiting for an accurate
                // location holds delivery until one is available; the minimum interval is half the
                // wakeup interval.
                LocationRequest preciseLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval)
                        .setWaitForAccurateLocation(true)
                        .setMinUpdateIntervalMillis(interval / 2)
                        .setMaxUpdates(1)
                        .build();
                mFusedLocationClient.requestLocationUpdates(preciseLocationRequest, mPreciseGmsLocationListener, getMainLooper());
                if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mPreciseLocationListener, null);
                }
            } else {
                if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mPreciseLocationListener, null);
                }
                if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                    mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mPreciseLocationListener, null);
                }
            }
        } catch (Throwable t) {
            log.error("requestPreciseLocation()", t);
        }
    }

    private boolean mLogEnabled = false;
    private boolean mGpxEnabled = false;
    private boolean mGpxNmeaEnabled = false;
    /**
     * Last states shown in the notification; updateNotification() compares fresh values with these
     * to decide whether to repost.
     */
    private boolean mLocationOffNotification = false;
    private boolean mDrainingQueueNotification = false;
    /**
     * Server-minus-device wall-clock offset in ms, and server time at elapsed-realtime zero; set
     * from acknowledgements by updateClockCorrections() and restored by refreshPrefs(). A base of
     * 0 means no valid correction.
     */
    private long mSystemClockMsOffset = 0;
    private long mElapsedRealtimeMsBase = 0;

    /**
     * Bit set of FLAG_* values; only setStateFlags() assigns it, so timers and notification follow
     * each change.
     */
    private int mStateFlags = 0;
    /**
     * Elapsed realtime of the last performPeriodicTasks() run that did the full work, for its
     * half-interval throttle.
     */
    private long mLastWakeupTimestamp;
    private long mPrevWakeupIntervalMillis;
    private int mSentReportCount = 0;
    private Date mLastReportSent = null;

    // queued report timestamps, seconds since UNIX epoch UTC
    private final HashSet<Long> mQueuedReportTimestamps = new HashSet<>();

    /**
     * Location counts as off only when both the GPS and network providers are disabled.
     */
    boolean isLocationOff() {
        return !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    boolean isDrainingQueue() {
        return false;
    }

    /**
     * Builds the ongoing foreground notification. On API 26+ the channel is created once with
     * importance none and a zero vibration pattern. The text follows the first matching state:
     * draining queue with a pending-report count, then location off, then active or idle from the
     * movement bits. Needs mContext and mNotificationManager, which onCreate() assigns before its
     * first call.
     */
    Notification buildNotification() {
        // Applies the app's chosen locale so the strings below come out localised.
        TrackerApplication.localeManager.setLocale(mContext);
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationChannelId == null) {
                mNotificationChannelId = "foreground_service_notification";
                NotificationChannel channel = new NotificationChannel(
                        mNotificationChannelId,
                        mContext.getText(R.string.notification_title),
                        NotificationManager.IMPORTANCE_NONE);
                channel.setVibrationPattern(new long[]{0L});
                channel.enableVibration(true);
                mNotificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, mNotificationChannelId)
                    .setChannelId(mNotificationChannelId);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(mContext.getText(R.string.notification_title))
                .setContentIntent(mMainActivityPendingIntent)
                .setOngoing(true);
        if (mDrainingQueueNotification) {
            notificationBuilder.setSmallIcon(R.drawable.ic_action_upload_dark);
            int count = getQueuedReportCount(PORT);
            log.debug("buildNotification(): draining queue, " + count + " queued reports");
            notificationBuilder.setContentText(mContext.getText(R.string.notification_text_pending_reports)
                    + " " + mContext.getResources().getQuantityString(R.plurals.report_count, count, count));
        } else if (mLocationOffNotification) {
            log.debug("buildNotification(): location is off");
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_location_off);
            notificationBuilder.setContentText(mContext.getText(R.string.notification_text_location_off));
        } else {
            log.debug("buildNotification(): normal mode");
            notificationBuilder.setSmallIcon(R.drawable.ic_action_tracker_dark);
            notificationBuilder.setContentText(mContext.getText((mStateFlags & FLAG_MOVEMENT_ANY) != 0 ? R.string.notification_text_active : R.string.notification_text_idle));
        }
        return notificationBuilder.build();
    }

    boolean areReportsEnabled() {
        return mPrefs.getBoolean("reports_enabled", false);
    }

    boolean isGpxEnabled() {
        return mPrefs.getBoolean("gpx_enabled", false);
    }

    /**
     * Reposts the notification when forced or when the location-off or draining state differs from
     * the last post; does nothing without a notification manager.
     */
    void updateNotification(boolean forceUpdate) {
        log.debug("updateNotification(" + forceUpdate + ")");
        if (null != mNotificationManager) {
            boolean locationOff = isLocationOff();
            boolean drainingQueue = isDrainingQueue();
            if (forceUpdate
                    || mLocationOffNotification != locationOff
                    || mDrainingQueueNotification != drainingQueue) {
                mLocationOffNotification = locationOff;
                mDrainingQueueNotification = drainingQueue;
                log.debug("updateNotification(): location off " + mLocationOffNotification + " draining queue " + mDrainingQueueNotification);
                mNotificationManager.notify(TRACKER_NOTIFICATION_ID, buildNotification());
            }
        }
    }

    /**
     * Registers the four movement listeners at normal rate; stopSensors() removes the same four.
     */
    void startSensors() {
        if (null != mSensorManager) {
            mSensorManager.registerListener(mAccelerometerListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(mGyroscopeListener, mGyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(mMotionDetectListener, mMotionDetect, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(mStationaryDetectListener, mStationaryDetect, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    void stopSensors() {
        if (null != mSensorManager) {
            mSensorManager.unregisterListener(mAccelerometerListener);
            mSensorManager.unregisterListener(mGyroscopeListener);
            mSensorManager.unregisterListener(mMotionDetectListener);
            mSensorManager.unregisterListener(mStationaryDetectListener);
        }
    }

    /**
     * Appends an NMEA sentence to the open GPX track when NMEA logging and GPX output are both on;
     * write errors are printed and dropped.
     */
    private void handleNmeaMessage(String s, long timestamp) {
        if (mGpxNmeaEnabled) {
            synchronized (mGpxWriterLock) {
                if (mGpxEnabled && null != mGpxWriter) {
                    try {
                        mGpxWriter.writeNmea(s, timestamp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets up in a fixed order: notification pieces and startForeground() first, then preferences
     * and the permission check, then system services and sensors, preferences, logging and GPX,
     * the Google API client, the broadcast receiver and repeating alarm, and finally the sender
     * threads, unsent messages and an initial poll. Without permissions it stops itself before
     * registering anything, which onDestroy() has to tolerate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        log.debug("onCreate()");
        mContext = getApplicationContext();
        TrackerApplication.localeManager.setLocale(mContext);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mMainActivityPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        // buildNotification() uses mContext and mNotificationManager, so both are assigned above.
        startForeground(TRACKER_NOTIFICATION_ID, buildNotification());

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Returns before any receiver, alarm, client or thread exists, so onDestroy() guards those
        // with null checks and a try.
        if (TrackerUtils.permissionsNotGranted(this)) {
            log.warn("onCreate(): no permissions; exiting");
            stopSelf();
            return;
        }

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        // Start time kept in preferences; onDestroy() stores the matching stop time.
        prefsEditor.putLong("tracker_service_started_millis", System.currentTimeMillis());
        prefsEditor.apply();

        mReportDbHelper = new ReportsDbHelper(this);
        mMessagesDbHelper = new MessagesDbHelper(this);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mLocationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
        mPowerManager = (PowerManager) mContext.getSystemService(POWER_SERVICE);
        mAlarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        mSensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Motion and stationary detect sensors exist only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMotionDetect = mSensorManager.getDefaultSensor(Sensor.TYPE_MOTION_DETECT);
            mStationaryDetect = mSensorManager.getDefaultSensor(Sensor.TYPE_STATIONARY_DETECT);
        }

        // Must run before the logging, GPX and interval setup below, which read the values it
        // loads; it may call stopSelf() when tracking is disabled, yet setup continues.
        refreshPrefs();
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mLogEnabled);

        synchronized (mGpxWriterLock) {
            log.debug("onCreate(): mGpxEnabled: " + mGpxEnabled + ", mGpxWriter: " + mGpxWriter);
            if (mGpxEnabled) {
                startGpxWriter();
            }
        }

        // Any uncaught exception in any thread is logged, then after a 5 s sleep the process exits
        // with code -1.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            log.error("uncaughtExceptionHandler()", throwable);
            throwable.printStackTrace();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
            log.error("uncaughtExceptionHandler(): exiting");
            System.exit(-1);
        });

        startSensors();

        // Connection results arrive in onConnected() or onConnectionFailed(), which choose between
        // the fused client and LocationManager.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .build();
        if (useLocationClient()) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient.connect();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        mActivityRecognitionClient = ActivityRecognition.getClient(mContext);
        // Initial request at balanced power; updateLocationRequests() rebuilds it from the current
        // state once a connection outcome is known.
        long interval = currentWakeupIntervalMillis();
        mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, interval)
                .setMinUpdateIntervalMillis(interval / 2)
                .build();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction("com.wellaria.trackerpro.TRACKER_SERVICE");
        intentFilter.addAction("com.wellaria.trackerpro.TRACKER_ALARM");
        intentFilter.addAction("com.wellaria.trackerpro.DETECTED_ACTIVITY");
        // Not exported: system broadcasts and this app's own intents, including the alarm and
        // activity-recognition PendingIntents below, reach it.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent alarmIntent = new Intent();
        alarmIntent.setAction("com.wellaria.trackerpro.TRACKER_ALARM");
        // Same action as the receiver filter above, so each alarm lands in performPeriodicTasks().
        mAlarmIntent = PendingIntent.getBroadcast(mContext, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        log.debug("setting alarm with interval " + currentWakeupIntervalMillis() / 1000);
        // First tick after one interval, then every interval; inexact and able to wake the device.
        mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + currentWakeupIntervalMillis(),
                currentWakeupIntervalMillis(), mAlarmIntent);

        // Sender threads start once mReportDbHelper and the clock fields exist; queued messages
        // and an immediate poll follow so a first report can be queued without waiting for an
        // alarm.
        mSendReportsThread.start();
        mSendDbgReportsThread.start();
        queueUnsentMessages();
        pollUpdates();
        TrackerUtils.rescanAllOutputFiles(this);
    }

    /**
     * Opens a new GPX file named from the IMEI and the local start time (yyyyMMdd-HHmmss) under
     * the external Documents folder. If opening fails mGpxWriter stays null and queueReport()
     * tries again on the next fix. Callers hold mGpxWriterLock.
     */
    private void startGpxWriter() {
        log.debug("startGpxWriter()");
        File outputRoot = new File(Environment.getExternalStorageDirectory(), "Documents/GPShomeTracker/track");
        if (!outputRoot.exists()) {
            outputRoot.mkdirs();
        }

        DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String fileName = "GPShomeTracker_" + TrackerUtils.getImei(mPrefs, mTelephonyManager)
                + "_" + df.format(new Date()) + ".gpx";
        File pathName = new File(outputRoot, fileName);
        log.debug("GPX output path: " + pathName.getAbsolutePath());
        try {
            mGpxWriter = new GPXWriter(pathName, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        TrackerUtils.rescanTouchedFiles(this);
    }

    /**
     * Closes and drops the writer, then has TrackerUtils rescan the written files; no-op when none
     * is open.
     */
    private void stopGpxWriter() {
        log.debug("stopGpxWriter(): mGpxWriter:" + mGpxWriter);
        if (null != mGpxWriter) {
            try {
                mGpxWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mGpxWriter = null;
            TrackerUtils.rescanTouchedFiles(this);
        }
    }

    /**
     * Fused updates are used only when GPS-only mode is off, the client has connected successfully
     * and is still connected; otherwise LocationManager is used.
     */
    private boolean useLocationClient() {
        return !mRequireGpsLocation && mUseLocationClient && mGoogleApiClient.isConnected();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; other components talk to it through TRACKER_SERVICE broadcasts.
        return null;
    }

    /**
     * Tears down in order: stops sender threads, closes GPX, records the stop time, then cancels
     * the alarm, receiver, fused and activity updates, LocationManager updates, sensors and
     * notification. The guards cover the early return in onCreate() when permissions were missing.
     */
    @Override
    public void onDestroy() {
        log.debug("onDestroy()");
        synchronized (mQuitSendReportsThread) {
            // Threads check this at the top of each loop; the notify below wakes them from their
            // sleep so they see it promptly.
            mQuitSendReportsThread = true;
        }
        sendQueuedReports(); // wakes the sender threads so that they quit

        synchronized (mGpxWriterLock) {
            log.debug("onDestroy(): mGpxEnabled: " + mGpxEnabled + ", mGpxWriter: " + mGpxWriter);
            stopGpxWriter();
        }

        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putLong("tracker_service_stopped_millis", System.currentTimeMillis());
        prefsEditor.apply();

        if (null != mAlarmManager) {
            mAlarmManager.cancel(mAlarmIntent);
        }
        try {
            // Throws if onCreate() returned before registering; the exception is ignored.
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
        if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
            mFusedLocationClient.removeLocationUpdates(mGmsLocationListener);
            mFusedLocationClient.removeLocationUpdates(mPreciseGmsLocationListener);
            try {
                // Throws SecurityException without the activity-recognition permission; ignored
                // during shutdown.
                mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
            } catch (SecurityException se) {
            }
            log.debug("onDestroy(): disconnecting gapi client");
            mGoogleApiClient.disconnect();
        }
        if (null != mLocationManager) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager.removeUpdates(mPreciseLocationListener);
        }
        stopSensors();
        if (null != mNotificationManager) {
            mNotificationManager.cancel(TRACKER_NOTIFICATION_ID);
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Hemisphere letter, three-digit degrees and minutes padded to 7 characters with 4 decimals:
     * -33.8675 gives degrees 33 and minutes 52.05, so "S03352.0500".
     */
    private String formatLatitude(double latitude) {
        int degrees = (int) Math.floor(Math.abs(latitude));
        double minutes = (Math.abs(latitude) - degrees) * 60.0;
        return String.format(Locale.US,
                "%s%03d%07.4f", (latitude < 0) ? "S" : "N", degrees, minutes);
    }

    /**
     * Same layout with E or W: 151.2093 gives degrees 151 and minutes 12.558, so "E15112.5580".
     */
    private String formatLongitude(double longitude) {
        int degrees = (int) Math.floor(Math.abs(longitude));
        double minutes = (Math.abs(longitude) - degrees) * 60.0;
        return String.format(Locale.US,
                "%s%03d%07.4f", (longitude < 0) ? "W" : "E", degrees, minutes);
    }

    /**
     * Mobile country code is the first three digits of the network operator string, 310 from
     * "310260"; 0 without telephony or with a shorter string.
     */
    private int getMcc() {
        if (null == mTelephonyManager) {
            return 0;
        }
        String op = mTelephonyManager.getNetworkOperator();
        if (null == op || op.length() < 3) {
            return 0;
        }
        return Integer.parseInt(op.substring(0, 3));
    }

    /**
     * Mobile network code is the rest of the operator string after the first three digits, so
     * "310260" gives 260.
     */
    private int getMnc() {
        if (null == mTelephonyManager) {
            return 0;
        }

        String op = mTelephonyManager.getNetworkOperator();
        if (null == op || op.length() < 3) {
            return 0;
        }

        return Integer.parseInt(op.substring(3));
    }

    /**
     * Message reports carry their own stored location.
     */
    private void queueReport(Message message) {
        queueReport(message, message.location);
    }

    private void queueReport(Location location) {
        queueReport(null, location);
    }

    /**
     * Replaces characters that carry meaning in a report line with HTML numeric references: commas
     * split fields, "*" and "!" are the delimiters getEmptyReport() puts around the checksum, "%"
     * and "$" could form another token like the "%1$s" placeholder, and line breaks would split
     * the line. "Hi, there!" becomes "Hi&#44; there&#33;". Later replacements never touch the
     * "&#..;" text already inserted.
     */
    String escape(String text) {
        return text
                .replace("\\", "&#92;")
                .replace("$", "&#36;")
                .replace("%", "&#37;")
                .replace(",", "&#44;")
                .replace("!", "&#33;")
                .replace("*", "&#42;")
                .replace("\n", "&#10;")
                .replace("\r", "&#13;")
                ;
    }

    /**
     * Builds one report line from a fix and, when given, a user message, and stores it for
     * sending; then, independent of the reporting setting, appends the fix to the GPX track when
     * GPX output is on. Location-only reports are built only while reports are enabled, message
     * reports always. The report time is the message's own timestamp or now.
     */
    private void queueReport(Message message, Location location) {
        if (null != location) {
            if (null != message || areReportsEnabled()) {
                Date timestamp = (null != message) ? new Date(message.timestamp) : new Date();
                // Age of the fix in ms, measured on the elapsed-realtime clock so wall-clock
                // changes do not affect it.
                long age = (TrackerUtils.systemElapsedRealtimeNanos() - TrackerUtils.locationElapsedRealtimeNanos(location)) / 1000000L;

                String imei = TrackerUtils.getImei(mPrefs, mTelephonyManager);
                GsmCellLocation cellLoc = null;
                // Cell identity is read only with fine location permission, and only GSM cell
                // locations are used; otherwise LAC and CID are sent as 0.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (null != mTelephonyManager) {
                        CellLocation cellLocation = mTelephonyManager.getCellLocation();
                        if (null != cellLocation && (cellLocation instanceof GsmCellLocation)) {
                            cellLoc = (GsmCellLocation) cellLocation;
                        }
                    }
                }

                SimpleDateFormat utcts = new SimpleDateFormat("ddMMyy,HHmmss", Locale.US);
                utcts.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat localts = new SimpleDateFormat("ddMMyy,HHmmss", Locale.US);
                TimeZone tz = TimeZone.getDefault();
                String gpsFix = "1"; // Fix not available or invalid
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER) || location.getProvider().equals("fused")) {
                    gpsFix = "3"; // GPS fix
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    gpsFix = "5"; // network location
                }
                // Stale fixes are downgraded: with a 30 s interval the limit is 60 s, so a 70 s
                // old fix gets "1".
                if (age > Math.max(25, currentWakeupIntervalMillis() * 2)) {
                    log.debug("queueReport():  location age is " + age / 1000 + " s; setting gps_fix to 1");
                    gpsFix = "1";
                }

                // Checked after the staleness rule, so a repeat of the last reported fix is marked
                // "6" even when stale: same provider, same fix time and coordinates within
                // 0.000001 degrees.
                if (null != mLastReportedLocation
                        && location.getProvider().equals(mLastReportedLocation.getProvider())
                        && location.getTime() == mLastReportedLocation.getTime()
                        && Math.abs(location.getLatitude() - mLastReportedLocation.getLatitude()) < 0.000001
                        && Math.abs(location.getLongitude() - mLastReportedLocation.getLongitude()) < 0.000001) {
                    gpsFix = "6"; // same location as the last report
                }

                // Provider code: gps and network map directly; any other provider, such as fused,
                // counts as GPS ("3") only when high accuracy is allowed and the GPS provider is
                // on, else as cellular ("2").
                String locationProviderShort = "0";
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    locationProviderShort = "3"; // GPS
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    locationProviderShort = "2"; // cellular
                } else if (allowHighAccuracy() && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationProviderShort = "3";
                } else {
                    locationProviderShort = "2";
                }

                // Times go through getCorrectedUtcTimestamp(): the fix time via the
                // elapsed-realtime base when available, the report time via the wall-clock offset.
                // The time zone field is minutes east of UTC, so UTC+2 gives 120. LAC and CID are
                // masked to 16 bits and printed as 4 lowercase hex digits, so CID 0x1A2B3C becomes
                // "2b3c".
                String reportLine = "GHA01r"
                        + "," + imei
                        + "," + "4"
                        + "," + (null != message ? "13" : ((mStateFlags & FLAG_MOVEMENT_ANY)) != 0 ? "5" : "4") // message : moving : stationary
                        + "," + "00" // alarm code
                        + "," // I/O alarm code
                        + "," + gpsFix
                        + "," + utcts.format(getCorrectedUtcTimestamp(location))
                        + "," + formatLongitude(location.getLongitude())
                        + "," + formatLatitude(location.getLatitude())
                        + "," + String.format(Locale.US, "%.1f,%.1f,%.0f", location.getAltitude(), location.getSpeed() * 1.94384, location.getBearing()) // speed in knots
                        + "," + "0" // io_status
                        + "," + String.format(Locale.US, "%.2f", location.getAccuracy() / 20d) // hdop
                        + "," + mBatteryLevel
                        + "," + String.format(Locale.US, "%03d,%d,%04x,%04x",
                        getMcc(), getMnc(), (null != cellLoc) ? cellLoc.getLac() & 0xffff : 0, (null != cellLoc) ? cellLoc.getCid() & 0xffff : 0) // TODO neighbouring cells info
                        + "," + String.format(Locale.US, "%.1f", location.getAccuracy())
                        + "," + (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "1" : "0") // Location Setting (ON/OFF)
                        + "," + location.getProvider()
                        + "," + localts.format(timestamp)
                        + "," + (tz.getOffset(timestamp.getTime()) / 60000)
                        + "," + TrackerUtils.getVersionName(this)
                        + ",%1$s" // IMSI placeholder
                        + "," + locationProviderShort
                        + "," + (null != message ? escape(message.text) : "") // message
                        + "," + utcts.format(getCorrectedUtcTimestamp(timestamp.getTime()))
                        + "," + (((mStateFlags & FLAG_MOVEMENT_ANY)) != 0
                        ? "move" : "static");
                log.debug("queueReport(): report: " + reportLine);

                // Deduplicates by whole seconds of the report time: a second location-only report
                // within the same second is dropped, while message reports are always stored. The
                // lock keeps the check and the add together.
                synchronized (mQueuedReportTimestamps) {
                    long cts = timestamp.getTime() / 1000;
                    if (null == message && mQueuedReportTimestamps.contains(cts)) {
                        log.debug("queueReport(): duplicate timestamp, skipped");
                    } else {
                        queueReport(reportLine.getBytes(TrackerUtils.UTF_8));
                        mQueuedReportTimestamps.add(cts);
                    }
                }
            }

            // GPX output follows two switches: the live preference read by isGpxEnabled() and
            // mGpxEnabled loaded by refreshPrefs(); a fix is written only when both are on, and an
            // open writer is closed when the loaded value is off.
            if (isGpxEnabled()) {
                synchronized (mGpxWriterLock) {
                    log.debug("queueReport(): mGpxEnabled: " + mGpxEnabled + ", mGpxWriter: " + mGpxWriter);
                    if (mGpxEnabled) {
                        if (null == mGpxWriter) {
                            startGpxWriter();
                        }
                        if (null != mGpxWriter) {
                            try {
                                mGpxWriter.writeLocation(location);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (null != mGpxWriter) {
                        stopGpxWriter();
                    }
                }
            }
        } else {
            log.warn("queueReport(): null location");
        }
    }

    /**
     * Stores the encoded line for the main port, copies it to the debug port while logging is on,
     * and wakes the sender threads.
     */
    private void queueReport(byte[] message) {
        mReportDbHelper.queueReport(PORT, message);
        if (mLogEnabled) {
            mReportDbHelper.queueReport(DBG_PORT, message);
        }
        sendQueuedReports();
    }

    /**
     * Shared monitor: sender threads wait on it between rounds and sendQueuedReports() notifies
     * it.
     */
    private final Integer mWakeupSendReportsThread = new Integer(0);

    /**
     * Wakes every thread waiting in SendReportsThread.sleep(); a thread busy sending picks up new
     * work on its next round anyway.
     */
    private void sendQueuedReports() {
        synchronized (mWakeupSendReportsThread) {
            mWakeupSendReportsThread.notifyAll();
        }
    }

    private QueuedReport getQueuedReport(int port) {
        return mReportDbHelper.getQueuedReport(port);
    }

    /**
     * Minimal report with IMEI, app version and a 0 field, closed by "*", a checksum of the text
     * before it and "!"; sent only to obtain an acknowledgement carrying server time.
     */
    private QueuedReport getEmptyReport() {
        String msgBody = "GHA01r"
                + "," + TrackerUtils.getImei(mPrefs, mTelephonyManager)
                + "," + TrackerUtils.getVersionName(this)
                + ",0";
        msgBody += "*" + TrackerUtils.reportChecksum(msgBody) + "!";
        return new QueuedReport(16842960 /* arbitrary */, PORT, msgBody.getBytes(TrackerUtils.UTF_8),
                "0".getBytes(TrackerUtils.UTF_8));
    }

    private int getQueuedReportCount(int port) {
        return mReportDbHelper.getQueuedReportCount(port);
    }

    /**
     * Only acknowledgements on the main port count as sent reports for the UI.
     */
    private void removeQueuedReport(int port, long id) {
        mReportDbHelper.removeQueuedReport(port, id);

        if (port == PORT) {
            mSentReportCount++;
            mLastReportSent = new Date();
        }

        updateUI();
    }

    /**
     * Delivery loop for one port. Each round it connects if needed, drains pending
     * acknowledgements, sends an empty report while the clock correction is missing (main port
     * only), then sends one queued report and waits for its acknowledgement. Reports stay in the
     * database until an acknowledgement names their id, so after a lost connection they are sent
     * again on a later round.
     */
    class SendReportsThread implements Runnable {
        private int port;
        private Socket mSocket = null;
        private String host;

        SendReportsThread(int port) {
            this.port = port;
        }

        /**
         * Reads acknowledgement lines when blocking is requested or data is already buffered. Each
         * line's first token is a report id to delete; an optional second token is server time in
         * seconds, passed on in ms, so "42 1000" removes report 42 and sets server time to
         * 1,000,000 ms. The socket's 10 s read timeout ends a blocking wait while the report stays
         * queued.
         */
        private void readAcks(BufferedReader reader, QueuedReport report, boolean block) throws IOException {
            try {
                if (block || reader.ready()) {
                    do {
                        log.debug("readAcks(): " + host + ":" + port + " trying reading");
                        String ack = reader.readLine(); // expected to block
                        log.debug("readAcks(): " + host + ":" + port + " read: " + ack);
                        try {
                            String[] ackTokens = ack.trim().split("\\s+");
                            long id = Long.valueOf(ackTokens[0]);
                            log.debug("readAcks(): " + host + ":" + port + " removing queued report " + id);
                            removeQueuedReport(port, id);
                            if (ackTokens.length > 1) {
                                try {
                                    updateClockCorrections(Long.valueOf(ackTokens[1]) * 1000);
                                } catch (Exception e) {
                                    log.debug("readAcks(): " + host + ":" + port + " exception while updating clock corrections " + e.toString());
                                }
                            }
                        } catch (Exception e) {
                            // An unparsable line, or a null one at end of stream, leaves the
                            // report queued; while waiting for a report the thread pauses 1 s
                            // before going on.
                            if (null != report) {
                                log.debug("readAcks(): " + host + ":" + port + " exception: " + e.getMessage());
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException me) {
                                }
                            }
                        }
                    } while (reader.ready());
                }
            } catch (SocketTimeoutException e) {
                log.debug("SendReportsThread(): " + host + ":" + port + ": socket timeout");
            }
        }

        /**
         * Timed wait on the shared monitor, ended early by sendQueuedReports().
         */
        private void sleep(long duration) {
            try {
                synchronized (mWakeupSendReportsThread) {
                    mWakeupSendReportsThread.wait(duration);
                }
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            long idleCount = 0;
            // Host comes from resources; the port was fixed at construction.
            host = getResources().getString(R.string.tracker_host);
            log.debug("SendReportsThread(): " + host + ":" + port);
            while (true) {
                try {
                    // Quit check first so onDestroy() ends the loop at the next wakeup, closing
                    // the socket on the way out.
                    synchronized (mQuitSendReportsThread) {
                        if (mQuitSendReportsThread) {
                            if (null != mSocket) {
                                try {
                                    mSocket.close();
                                    mSocket = null;
                                } catch (IOException e) {
                                }
                            }
                            break;
                        }
                    }
                    if (null == mSocket || !mSocket.isConnected()) {
                        mSocket = new Socket(host, port);
                        // Reads block at most 10 s, after which readAcks() gives up on the current
                        // acknowledgement.
                        mSocket.setSoTimeout(10000);
                    }
                    InputStream is = mSocket.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, TrackerUtils.US_ASCII));
                    OutputStream os = mSocket.getOutputStream();
                    // Non-blocking: collects acknowledgements left from earlier sends before
                    // writing more.
                    readAcks(reader, null, false);
                    // The debug port never sends empty reports; on the main port this repeats each
                    // round until an acknowledgement with a time sets the base.
                    if (areClockCorrectionsStale() && port != DBG_PORT) {
                        QueuedReport emptyReport = getEmptyReport();
                        log.debug("SendReportsThread(): " + host + ":" + port + " clock corrections are stale; sending empty report: " + new String(emptyReport.data, TrackerUtils.UTF_8));
                        os.write(emptyReport.data);
                        os.flush();
                        readAcks(reader, emptyReport, true);
                        idleCount = 0;
                    }
                    // One report per round; the 250 ms sleep below lets a backlog drain quickly.
                    QueuedReport queuedReport = getQueuedReport(port);
                    if (null != queuedReport) {
                        log.debug("SendReportsThread(): " + host + ":" + port + " sending: " + new String(queuedReport.data, TrackerUtils.UTF_8));
                        os.write(queuedReport.data);
                        os.flush();
                        readAcks(reader, queuedReport, true);
                        idleCount = 0;
                    }
                } catch (SocketException e) {
                    // Connection errors drop the socket so the next round reconnects, and count
                    // toward the backoff.
                    log.debug("SendReportsThread(): " + host + ":" + port + " SocketException: " + e.getMessage());
                    if (null != mSocket) {
                        try {
                            mSocket.close();
                        } catch (IOException se) {
                        }
                    }
                    mSocket = null;
                    idleCount++;
                } catch (Exception e) {
                    log.error("SendReportsThread(): " + host + ":" + port, e);
                    if (null != mSocket) {
                        try {
                            mSocket.close();
                        } catch (IOException se) {
                        }
                        mSocket = null;
                    }
                    idleCount++;
                }
                // The thread also stops the service when both reporting and GPX output are off.
                if (!areReportsEnabled() && !isGpxEnabled()) {
                    log.debug("SendReportsThread(): background tracking is not enabled; terminating");
                    stopSelf();
                    break;
                }
                // Backoff: 250 ms while reports are pending and there have been at most 10 failed
                // rounds since the last successful send, otherwise the idle update period (300 s
                // by default).
                sleep((getQueuedReportCount(port) != 0 // more accurate than queuedReport!=null
                        && idleCount <= 10)
                        ? 250 // wakeup soon if there is an unsent report and there were no repeated failures
                        : mIdleUpdatePeriodMillis);
            }
        }
    }

    /**
     * Created with the service but started in onCreate(); each owns its socket and port.
     */
    private Thread mSendReportsThread = new Thread(new SendReportsThread(PORT));
    private Thread mSendDbgReportsThread = new Thread(new SendReportsThread(DBG_PORT));
    /**
     * Volatile so sender threads see the quit request set by onDestroy().
     */
    private volatile Boolean mQuitSendReportsThread = false;

    private FusedLocationProviderClient mFusedLocationClient = null;
    private ActivityRecognitionClient mActivityRecognitionClient = null;

    /**
     * All four location listeners handle fixes the same way: store, maybe queue a report, then run
     * the throttled periodic tasks.
     */
    private com.google.android.gms.location.LocationListener mGmsLocationListener = location ->
    {
        log.debug("GmsLocationListener::onLocationChanged(): " + location);
        storeLocation(location);
        perhapsQueueAReport();
        performPeriodicTasks();
    };

    private com.google.android.gms.location.LocationListener mPreciseGmsLocationListener = location ->
    {
        log.debug("(precise) GmsLocationListener::onLocationChanged(): " + location);
        storeLocation(location);
        perhapsQueueAReport();
        performPeriodicTasks();
    };

    private LocationListener mPreciseLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            log.debug("(precise) LocationListener::onLocationChanged(): " + location);
            storeLocation(location);
            perhapsQueueAReport();
            performPeriodicTasks();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            log.debug("LocationListener::onLocationChanged(): " + location);
            storeLocation(location);
            perhapsQueueAReport();
            performPeriodicTasks();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Sets FLAG_MOVEMENT_GAPI when the most probable activity is a moving one (UNKNOWN included)
     * with confidence of at least 30, clears it for other activities at that confidence, and
     * leaves it as is below 30; STILL at 80 clears it, WALKING at 25 changes nothing.
     */
    void handleDetectedActivities(DetectedActivity mostProbableActivity, List<DetectedActivity> probableActivities) {
        if (null != mostProbableActivity) {
            log.debug("handleDetectedActivities(): most probable activity:  " + mostProbableActivity);
            List<Integer> detectedMovementActivityTypes = Arrays.asList(
                    DetectedActivity.IN_VEHICLE,
                    DetectedActivity.ON_BICYCLE,
                    DetectedActivity.ON_FOOT,
                    DetectedActivity.RUNNING,
                    DetectedActivity.WALKING,
                    DetectedActivity.UNKNOWN
            );
            if (mostProbableActivity.getConfidence() >= 30) {
                if (detectedMovementActivityTypes.contains(mostProbableActivity.getType())) {
                    log.debug("handleDetectedActivities(): movement detected");
                    setStateFlags(mStateFlags | FLAG_MOVEMENT_GAPI);
                } else {
                    setStateFlags(mStateFlags & ~FLAG_MOVEMENT_GAPI);
                }
            }
            for (DetectedActivity activity : probableActivities) {
                log.debug("handleDetectedActivities(): " + activity.toString());
            }
        }
    }

    /**
     * Sends each stored unsent message as a message report and marks it sent after it is queued,
     * so the next call skips it.
     */
    private void queueUnsentMessages() {
        Cursor cursor = mMessagesDbHelper.getUnsentMessagesCursor();
        while (cursor.moveToNext()) {
            Message m = MessagesDbHelper.parseMessage(cursor);
            queueReport(m);
            mMessagesDbHelper.markMessageAsSent(m);
        }
        cursor.close();
    }

    /**
     * Switches to fused updates, rebuilds location requests, asks for one precise fix and starts
     * activity recognition at the idle period, delivered as DETECTED_ACTIVITY broadcasts. If
     * tracking is disabled it disconnects instead.
     */
    @Override
    public void onConnected(Bundle bundle) {
        log.debug("GoogleApiClient.ConnectionCallbacks.onConnected()");
        if (!areReportsEnabled() && !isGpxEnabled()) {
            mGoogleApiClient.disconnect();
            return;
        }
        mUseLocationClient = true;
        updateLocationRequests(true);

        requestPreciseLocation();

        Intent detectedActivityIntent = new Intent();
        detectedActivityIntent.setAction("com.wellaria.trackerpro.DETECTED_ACTIVITY");
        // Mutable because activity-recognition results are added to the intent as extras when it
        // is delivered.
        mActivityRecognitionPendingIntent = PendingIntent.getBroadcast(this, 0, detectedActivityIntent,
                PendingIntent.FLAG_MUTABLE);
        try {
            mActivityRecognitionClient.requestActivityUpdates(mIdleUpdatePeriodMillis, mActivityRecognitionPendingIntent);
        } catch (SecurityException se) {
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.debug("GoogleApiClient.ConnectionCallbacks.onConnectionSuspended(): " + i);
        // Reconnects right away; useLocationClient() is false meanwhile since the client is not
        // connected.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        log.debug("GoogleApiClient.OnConnectionFailedListener.onConnectionFailed(): " + connectionResult);
        // Falls back to LocationManager for regular and precise requests.
        mUseLocationClient = false;
        updateLocationRequests(true);
        requestPreciseLocation();
    }

    /**
     * No base yet, or reset after a reboot by refreshPrefs(); SendReportsThread then asks the
     * server for time.
     */
    private boolean areClockCorrectionsStale() {
        return mElapsedRealtimeMsBase == 0;
    }

    /**
     * Derives two corrections from server time in ms: the offset from the wall clock, and the
     * server time at elapsed-realtime zero. Server time 1,000,000 at elapsed realtime 400 gives
     * base 999,600, so a fix taken at elapsed 10,400 ms maps to 1,010,000. The elapsed realtime is
     * saved too so refreshPrefs() can spot a reboot.
     */
    private void updateClockCorrections(long systemClockMsBase) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        mSystemClockMsOffset = systemClockMsBase - System.currentTimeMillis();
        mElapsedRealtimeMsBase = systemClockMsBase - elapsedRealtime;
        log.debug("updateClockCorrections(): system clock offset: " + mSystemClockMsOffset
                + ", elapsed realtime base: " + mElapsedRealtimeMsBase);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putLong("system_clock_ms_offset", mSystemClockMsOffset);
        prefsEditor.putLong("elapsed_realtime_ms_base", mElapsedRealtimeMsBase);
        prefsEditor.putLong("elapsed_realtime_ms", elapsedRealtime);
        prefsEditor.apply();
    }

    /**
     * Prefers the elapsed-realtime base, which does not depend on the device clock; without it
     * uses the fix's own time plus the wall-clock offset. A null location yields the corrected
     * current time.
     */
    private long getCorrectedUtcTimestamp(Location location) {
        if (mElapsedRealtimeMsBase > 0) {
            log.debug("getCorrectedUtcTimestamp(" + (null != location ? location.getProvider() : "")
                    + "): using elapsed realtime base of " + mElapsedRealtimeMsBase
                    + " location.getElapsedRealtimeNanos() is " + (null != location ? location.getElapsedRealtimeNanos() : 0)
                    + " SystemClock.elapsedRealtime() is " + SystemClock.elapsedRealtimeNanos()
                    + " result is " + (mElapsedRealtimeMsBase + (null != location ? location.getElapsedRealtimeNanos() / 1000000L : SystemClock.elapsedRealtime()))
                    + " System.currentTimeMillis() is " + System.currentTimeMillis());
            return mElapsedRealtimeMsBase + (null != location ? location.getElapsedRealtimeNanos() / 1000000L : SystemClock.elapsedRealtime());
        } else {
            log.debug("getCorrectedUtcTimestamp(" + (null != location ? location.getProvider() : "") + "): using system clock offset of " + mSystemClockMsOffset);
            return (null != location ? location.getTime() : System.currentTimeMillis()) + mSystemClockMsOffset;
        }
    }

    /**
     * Only the wall-clock offset applies to arbitrary timestamps.
     */
    private long getCorrectedUtcTimestamp(long utcTimestamp) {
        return utcTimestamp + mSystemClockMsOffset;
    }

    /**
     * High accuracy is always allowed in GPS-only mode or on external power; otherwise it needs
     * battery at or above the threshold and, when the idle restriction is on, recent movement. At
     * 40% with the default 50% threshold it is refused unless plugged in.
     */
    private boolean allowHighAccuracy() {
        if (mRequireGpsLocation) {
            return true;
        }
        if ((mStateFlags & FLAG_EXT_POWER) != 0) {
            return true;
        }
        return (!mOnlyAllowHighAccuracyWhenNotIdle || hadRecentMovement()) && mBatteryLevel >= mAllowHighAccuracyAboveBatteryLevel;
    }

    /**
     * Elapsed realtime when setStateFlags() last stored flags containing a movement bit.
     */
    private long mLastMovementTimestamp = 0;
    private long mRecentMovementThresholdMillis = 5 * 60 * 1000;
    private boolean mRecentMovementThresholdEnabled = false;
    private boolean mRequireGpsLocation = false;

    /**
     * True while any movement bit is set or, when enabled, within the recent-movement window (300
     * s by default) after the last movement.
     */
    private boolean hadRecentMovement() {
        return ((mStateFlags & FLAG_MOVEMENT_ANY) != 0
                || (mRecentMovementThresholdEnabled && (SystemClock.elapsedRealtime() - mLastMovementTimestamp) <= mRecentMovementThresholdMillis));
    }

    /**
     * Sole path for flag changes. Unchanged values are ignored, which matters because sensor
     * listeners call it on every event; a change re-arms timers and location requests through
     * forceTimerUpdate() and reposts the notification.
     */
    private void setStateFlags(int newFlags) {
        if (mStateFlags != newFlags) {
            long now = SystemClock.elapsedRealtime();
            if ((newFlags & FLAG_MOVEMENT_ANY) != 0) {
                mLastMovementTimestamp = now;
            }
            log.debug("setStateFlags(): " + mStateFlags + " -> " + newFlags + "; last movement was " + (now - mLastMovementTimestamp) + " ms ago");
            mStateFlags = newFlags;
            forceTimerUpdate();
            updateNotification(true);
        }
    }

    /**
     * Active period (30 s by default) on external power or after recent movement, idle period (300
     * s) otherwise.
     */
    private long currentWakeupIntervalMillis() {
        return ((mStateFlags & FLAG_EXT_POWER) != 0 || hadRecentMovement())
                ? mActiveUpdatePeriodMillis : mIdleUpdatePeriodMillis;
    }

    /**
     * Inputs of the last applied location request; updateLocationRequests() rebuilds only when one
     * differs or a rebuild is forced.
     */
    long mPrevLocationRequestUpdateWakeupIntervalMillis = 0L;
    boolean mPrevLocationRequestUpdateEnableLocation = false;
    boolean mPrevLocationRequestUpdateUseLocationClient = false;
    boolean mPrevLocationRequestUpdateAllowHighAccuracy = false;

    /**
     * Removes and re-registers location updates for the current interval, provider and accuracy.
     * Fused mode requests fused updates at high or balanced priority with a minimum interval of a
     * third (10 s for a 30 s interval), plus GPS updates when high accuracy is allowed;
     * LocationManager mode requests network updates unless GPS-only, plus GPS when allowed.
     * Nothing is requested while reporting and GPX are both off.
     */
    private void updateLocationRequests(boolean stopTrackingLocation) {
        long interval = currentWakeupIntervalMillis();
        boolean enableLocation = areReportsEnabled() || isGpxEnabled();
        boolean useLocationClient = useLocationClient();
        boolean allowHighAccuracy = allowHighAccuracy();
        if (stopTrackingLocation
                || mPrevLocationRequestUpdateWakeupIntervalMillis != interval
                || mPrevLocationRequestUpdateEnableLocation != enableLocation
                || mPrevLocationRequestUpdateUseLocationClient != useLocationClient
                || mPrevLocationRequestUpdateAllowHighAccuracy != allowHighAccuracy) {
            log.debug("updateLocationRequests(" + stopTrackingLocation + "): new wakeup interval is " + interval / 1000
                    + "s, state flags: " + mStateFlags
                    + ", enableLocation: " + enableLocation
                    + ", useLocationClient(): " + useLocationClient
                    + ", allowHighAccuracy(): " + allowHighAccuracy
                    + ", mRequireGpsLocation: " + mRequireGpsLocation
                    + "; removing location updates");

            if (useLocationClient) {
                mFusedLocationClient.removeLocationUpdates(mGmsLocationListener);
                mLocationManager.removeUpdates(mLocationListener);
                if (enableLocation) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        log.debug("updateLocationRequests(): NO PERMISSIONS!");
                        // Returning here leaves the cached inputs unchanged, so the next call
                        // tries again.
                        return;
                    }
                    int priority = allowHighAccuracy ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
                    mLocationRequest = new LocationRequest.Builder(priority, interval)
                            .setMinUpdateIntervalMillis(interval / 3)
                            .build();
                    log.debug("updateLocationRequests(): requesting fused location updates with priority " + priority);
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mGmsLocationListener, getMainLooper());
                    if (allowHighAccuracy && mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        log.debug("updateLocationRequests(): requesting GPS location updates");
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, mLocationListener);
                    }
                }
            } else {
                mLocationManager.removeUpdates(mLocationListener);
                if (enableLocation) {
                    if (!mRequireGpsLocation && mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                        log.debug("updateLocationRequests(): requesting network location updates");
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, mLocationListener);
                    }
                    if (allowHighAccuracy && mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                        log.debug("updateLocationRequests(): requesting GPS location updates");
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, mLocationListener);
                    }
                }
            }
            mPrevLocationRequestUpdateWakeupIntervalMillis = interval;
            mPrevLocationRequestUpdateEnableLocation = enableLocation;
            mPrevLocationRequestUpdateUseLocationClient = useLocationClient;
            mPrevLocationRequestUpdateAllowHighAccuracy = allowHighAccuracy;
        }
    }

    /**
     * Re-arms the repeating alarm and checks location requests when the interval changed or when
     * forced. It passes false to updateLocationRequests(), which then rebuilds only if its own
     * inputs changed.
     */
    private void updateTimers(boolean stopTrackingLocation) {
        log.debug("updateTimers(" + stopTrackingLocation + ")");
        long interval = currentWakeupIntervalMillis();
        if (stopTrackingLocation || interval != mPrevWakeupIntervalMillis) {
            updateLocationRequests(false);
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval,
                    interval, mAlarmIntent);
            mPrevWakeupIntervalMillis = interval;
        }
    }

    private void forceTimerUpdate() {
        updateTimers(true);
    }

    /**
     * Seeds the per-provider fixes from last known locations, then lets perhapsQueueAReport()
     * decide on a report.
     */
    public void pollUpdates() {
        long now = SystemClock.elapsedRealtime();
        log.debug("pollUpdates(): last location was reported " + (now - mLastReportedLocationTimestamp)
                + "ms ago (current wakeup interval is " + currentWakeupIntervalMillis() + "ms)");
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log.debug("pollUpdates(): NO PERMISSIONS!");
            return;
        }
        try {
            if (useLocationClient()) {
                Task<Location> locTask = mFusedLocationClient.getLastLocation();
                // Asynchronous: the fused fix is stored later, so the perhapsQueueAReport() call
                // at the end of this method may not see it; a later call uses it.
                locTask.addOnSuccessListener(location -> storeLocation(location));
            } else {
                if (mLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                    storeLocation(mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                }
            }
            if (mLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                storeLocation(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
        } catch (Throwable t) {
            log.error("pollUpdates()", t);
        }
        perhapsQueueAReport();
    }

    /**
     * Runs on every alarm and every location callback, so the heavier part is throttled to once
     * per half interval, 15 s for a 30 s interval. It first queues stored messages and stops the
     * service if tracking is off, reconnects the API client if needed, then may request a precise
     * fix, polls and wakes the senders. The notification is checked on every call.
     */
    private void performPeriodicTasks() {
        queueUnsentMessages();

        if (!areReportsEnabled() && !isGpxEnabled()) {
            log.debug("performPeriodicTasks(): background tracking is not enabled; terminating");
            stopSelf();
            return;
        }

        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        long now = SystemClock.elapsedRealtime();
        long interval = currentWakeupIntervalMillis();
        log.debug("performPeriodicTasks(): last wakeup was " + (now - mLastWakeupTimestamp) + "ms ago (current wakeup interval is " + interval + "ms)");

        if ((now - mLastWakeupTimestamp) >= (interval / 2)) {
            if (!mOnlyAllowHighAccuracyWhenNotIdle) {
                // Precise fix when nothing was reported for four idle periods (20 min by default,
                // also true before the first report) or the last reported fix was worse than 70 m.
                if (now - mLastReportedLocationTimestamp > mIdleUpdatePeriodMillis * 4) {
                    requestPreciseLocation();
                } else if (null != mLastReportedLocation && mLastReportedLocation.getAccuracy() > 70) {
                    requestPreciseLocation();
                }
            }

            pollUpdates();
            sendQueuedReports();

            mLastWakeupTimestamp = now;
        }

        updateNotification(false);
    }

    /**
     * Loads settings from shared preferences; periods are stored as strings in seconds and
     * converted to ms, so "300" becomes 300000. The speed threshold is scaled by 0.277778 (1/3.6),
     * so the default 3 becomes about 0.83 m/s. Stops the service when reporting and GPX are both
     * off.
     */
    private void refreshPrefs() {
        log.debug("refreshPrefs()");

        mIdleUpdatePeriodMillis = Integer.parseInt(mPrefs.getString("idle_update_period", "300")) * 1000;
        mActiveUpdatePeriodMillis = Integer.parseInt(mPrefs.getString("active_update_period", "30")) * 1000;
        mAllowHighAccuracyAboveBatteryLevel = Integer.parseInt(mPrefs.getString("improve_accuracy_battery_level", "50"));
        mOnlyAllowHighAccuracyWhenNotIdle = mPrefs.getBoolean("improve_accuracy_only_when_not_idle", true);
        mMovementDetectionSensitivity = Float.parseFloat(mPrefs.getString("movement_detection_sensitivity", "1"));
        mMotionSpeedThreshold = Float.parseFloat(mPrefs.getString("movement_detection_speed_threshold", "3")) * 0.277778f;
        mRecentMovementThresholdMillis = Integer.parseInt(mPrefs.getString("recent_movement_threshold", "300")) * 1000;
        mRecentMovementThresholdEnabled = mPrefs.getBoolean("recent_movement_threshold_enabled", false);

        mLogEnabled = mPrefs.getBoolean("log_enabled", false);
        mGpxEnabled = mPrefs.getBoolean("gpx_enabled", false);
        mGpxNmeaEnabled = mPrefs.getBoolean("log_enabled", false);
        mSystemClockMsOffset = mPrefs.getLong("system_clock_ms_offset", 0);
        mRequireGpsLocation = mPrefs.getBoolean("gps_only", false);

        // Reboot check: elapsed realtime restarts at boot, so a current value not above the saved
        // one discards the stored base and areClockCorrectionsStale() becomes true.
        long prevElapsedRealtime = mPrefs.getLong("elapsed_realtime_ms", 0);
        long now = SystemClock.elapsedRealtime();
        mElapsedRealtimeMsBase = mPrefs.getLong("elapsed_realtime_ms_base", 0);
        if (now <= prevElapsedRealtime) {
            mElapsedRealtimeMsBase = 0;
        }

        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mLogEnabled);

        updateNotification(false);

        if (!areReportsEnabled() && !isGpxEnabled()) {
            log.debug("refreshPrefs(): background tracking is not enabled; terminating");
            stopSelf();
        }
    }
}
