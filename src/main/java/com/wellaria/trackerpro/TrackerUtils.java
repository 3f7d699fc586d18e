/*
 * Collects static helpers for a location tracker: file logging to a debug folder on external
 * storage, media-scanner refresh of written files, a persistent device identifier, location age
 * and status checks, date and coordinate formatting, info dialogs, map setup and a staged
 * runtime-permission flow. Written paths are recorded with touchFile in a shared map, and
 * rescanTouchedFiles later hands them to the media scanner and drops entries older than a day.
 * getImei stores its result under the tracker_imei preference, so the hardware id or random
 * fallback is chosen once and then reused, including by the readme and about dialogs.
 * checkPermission picks the first unmet stage each time it runs: fine location, then background
 * location on Android Q and later, then the remaining permissions, each sent with its own request
 * code.
 */
package com.wellaria.trackerpro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TrackerUtils {
    /**
     * Request code for the batch of non-location permissions, so the activity's result callback
     * can tell it apart from the location (11, 12) and storage (13) requests.
     */
    static final int ALL_PERMISSIONS_REQUEST = 1;

    /**
     * Separate codes for the foreground location request and for the background location request
     * that checkPermission makes only on Android Q and later.
     */
    static final int LOCATION_PERMISSION_CODE = 11;
    static final int BACKGROUND_LOCATION_PERMISSION_CODE = 12;

    static final int EXTERNAL_STORAGE_PERMISSION_CODE = 13;

    private static final Logger log = LoggerFactory.getLogger(TrackerUtils.class);

    /**
     * Charsets looked up by name once; UTF_8 is what hexSHA256 uses to turn text into bytes before
     * hashing.
     */
    static final Charset US_ASCII = Charset.forName("US-ASCII");
    static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Maps each path to the wall-clock millis of its last touchFile call; every access locks the
     * map itself, so touchFile and rescanTouchedFiles cannot interleave on it.
     */
    private static final HashMap<String, Long> mTouchedFilesTimestamps = new HashMap<>();

    private static Random random = new Random();
    /**
     * Upper-case digit table indexed by a 0 to 15 nibble in bytesToHex.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The local formats use the device's default time zone and the Utc twins are forced to UTC
     * through setUtcTimeZone; the local date uses MEDIUM style while the UTC date uses SHORT, so
     * the two date strings differ in layout as well as in zone.
     */
    private static final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private static final DateFormat mDateFormatUtc = setUtcTimeZone(DateFormat.getDateInstance(DateFormat.SHORT));
    /**
     * HH gives 24-hour time, for example 14:05:09.
     */
    private static final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private static final DateFormat mTimeFormatUtc = setUtcTimeZone(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()));

    /**
     * Default tile source: zoom levels 0 to 19, 256-pixel PNG tiles from the OpenStreetMap tile
     * server. setOnlineTileSourceBase replaces this field with a URL from resources, so code that
     * reads it before that call gets this default.
     */
    public static OnlineTileSourceBase GPSHOME_EU_TILESOURCE = new XYTileSource("GPShome",
            0, 19, 256, ".png", new String[] {
            "https://tile.openstreetmap.org/" }, "© OpenStreetMap contributors") {
    };


    /**
     * Turns file logging on or off by adding or removing a root-logger appender named "file".
     * Repeating a call with the same flag does nothing: an existing appender ends the enable path
     * early and a missing one ends the disable path. Any exception is logged rather than thrown,
     * so callers never see a setup failure.
     */
    static void configureLogback(Context context, String folderName, boolean fileLoggingEnabled) {
        try {
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

            ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);

            Appender<ILoggingEvent> appender = rootLogger.getAppender("file");

            if (!fileLoggingEnabled) {
                if (appender != null) {
                    log.debug("configureLogback(): stopping file appender");
                    // Stopping before detaching lets the appender close its file; the rescan then
                    // offers the finished log to the media scanner.
                    appender.stop();
                    rootLogger.detachAppender(appender);

                    rescanTouchedFiles(context);
                }
                return;
            }

            // Already logging to a file; returning here keeps a second appender from writing every
            // line twice.
            if (appender != null) {
                return;
            }

            log.debug("configureLogback(): starting file appender");

            // The mkdirs result is ignored, so a folder that cannot be created is not reported at
            // this point.
            File debugDir = new File(Environment.getExternalStorageDirectory(), "Documents/GPShomeTracker/debug");

            if (!debugDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                debugDir.mkdirs();
            }
            // Locale.US keeps the digits in the file name ASCII whatever the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            Calendar cal = Calendar.getInstance();
            // Truncates to the whole hour before rounding down to a six-hour block below.
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MINUTE, 0);

            // Calendar.HOUR is the 12-hour field (0 to 11); because 12 is a multiple of 6 it
            // leaves the same remainder as the 24-hour hour. Example: 14:37 gives HOUR 2, 2 % 6 =
            // 2, back two hours to 12:00, so the name ends in -120000.log; 09:15 gives 3 and
            // becomes 06:00. Every start inside one block therefore produces the same file name.
            int hours = cal.get(Calendar.HOUR);
            if (hours % 6 > 0)
                cal.add(Calendar.HOUR,-hours%6);

            String debugFileName = "GPShomeTracker_" + folderName + "_" + sdf.format(cal.getTime()) + ".log";
            File debugFile = new File(debugDir, debugFileName);

            log.debug("configureLogback(): output path: " + debugFile.getAbsolutePath());

            // The encoder shares the logger context and is started first so it is ready when the
            // appender starts; each line reads time with millis, thread, padded level, shortened
            // logger name, then the message.
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
            encoder.start();

            FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
            fileAppender.setContext(lc);
            fileAppender.setName("file");
            fileAppender.setFile(debugFile.getAbsolutePath());
            fileAppender.setEncoder(encoder);
            fileAppender.start();

            // Attached only after start, so no event reaches an appender that has not opened its
            // file.
            rootLogger.addAppender(fileAppender);

            // Recording the path lets this rescan, and any rescan in the next 24 hours, offer the
            // log to the media scanner.
            touchFile(debugFile.getAbsolutePath());

            rescanTouchedFiles(context);
        } catch (Exception ex) {
            log.error("configureLogback()", ex);
        }
    }

    /**
     * Adds the absolute paths of root's direct children, files and subfolders alike, without
     * recursing. A missing or unreadable folder makes listFiles return null and adds nothing.
     */
    static void listFilePaths(File root, ArrayList<String> list) {
        File[] files = root.listFiles();

        if (files == null)
            return;

        for (File f: files) {
            if (f == null)
                continue;
            list.add(f.getAbsolutePath());
        }
    }

    /**
     * Touching a path again only refreshes its timestamp, since the map holds one entry per path.
     */
    static void touchFile(String path) {
        synchronized (mTouchedFilesTimestamps) {
            mTouchedFilesTimestamps.put(path, System.currentTimeMillis());
        }
    }

    /**
     * Hands every recorded path to the media scanner, then forgets those not touched within the
     * last 24 hours. Scanning comes before pruning, so an entry past the cutoff is scanned one
     * last time on its way out. The lock covers both steps, so a concurrent touchFile waits until
     * pruning is done.
     */
    static void rescanTouchedFiles(Context context) {
        synchronized (mTouchedFilesTimestamps) {
            long now = System.currentTimeMillis();
            try {
                // 24 * 3600 * 1000 = 86,400,000 still fits in an int, so the int product does not
                // overflow before it is subtracted from the long.
                long cutoff = now - 24 * 3600 * 1000;
                log.debug("rescanTouchedFiles()");
                // The callback only logs each scanned path; nothing here waits for the scan to
                // finish.
                MediaScannerConnection.scanFile(context,
                        mTouchedFilesTimestamps.keySet().toArray(new String[0]),
                        null,
                        (path, uri) -> log.debug("rescanTouchedFiles(): scanned " + path));
                // Removal goes through the iterator, because removing through the map during the
                // loop would throw ConcurrentModificationException.
                Iterator<Map.Entry<String, Long>> itr = mTouchedFilesTimestamps.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, Long> entry = itr.next();
                    String path = entry.getKey();
                    long timestamp = entry.getValue();
                    if (timestamp < cutoff) {
                        log.debug("rescanTouchedFiles(): removing " + path + " from the list");
                        itr.remove();
                    }
                }
            } catch (Exception ex) {
                log.error("rescanTouchedFiles()", ex);
            }
        }
    }

    /**
     * Unlike rescanTouchedFiles, offers every file currently in the debug and track folders
     * whenever it was written, and neither reads nor changes the timestamp map.
     */
    static void rescanAllOutputFiles(Context context) {
        try {
            log.debug("rescanAllOutputFiles()");

            ArrayList<String> paths = new ArrayList<>();

            File root = new File(Environment.getExternalStorageDirectory(), "Documents/GPShomeTracker/debug");
            listFilePaths(root, paths);

            root = new File(Environment.getExternalStorageDirectory(), "Documents/GPShomeTracker/track");
            listFilePaths(root, paths);

            MediaScannerConnection.scanFile(context,
                    paths.toArray(new String[0]),
                    null,
                    (path, uri) -> log.debug("rescanAllOutputFiles(): scanned " + path + " / " + uri));
        } catch (Exception ex) {
            log.error("rescanAllOutputFiles()", ex);
        }
    }

    /**
     * Returns the Luhn check digit to append to s. Doubling starts at s's rightmost digit because
     * that digit becomes second from the right once the check digit follows it. Example
     * "7992739871": from the right 1→2, 7, 8→7, 9, 3→6, 7, 2→4, 9, 9→9, 7, sum 67, remainder 7,
     * check digit 3. Any non-digit character throws AssertionError.
     */
    private static String getLuhnCheckDigit(String s) {
        int sum = 0;
        boolean isSecond = true;
        for (int i = s.length() - 1; i >= 0; i--)
        {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                throw new AssertionError();

            int digit = s.charAt(i) - '0';

            if (isSecond)
            {
                digit *= 2;
                // Subtracting 9 equals adding the two digits of the doubled value, for example 8 *
                // 2 = 16 becomes 7 = 1 + 6.
                if (digit > 9)
                    digit -= 9;
            }

            sum += digit;
            isSecond = !isSecond;
        }
        // The digit brings the total to a multiple of 10: remainder 7 gives 3, and remainder 0
        // gives "0" rather than "10".
        sum %= 10;
        return sum == 0 ? "0" : Integer.toString(10 - sum);
    }

    /**
     * Builds a 15-digit identifier: "00", twelve random digits, then the Luhn check digit. The
     * "00" prefix is what isHardwareImei relies on to reject these.
     */
    static String generateRandomImei() {
        StringBuilder sb = new StringBuilder();
        sb.append("00");
        for (int i = 0; i != 12; i++)
            sb.append(random.nextInt(10));
        sb.append(getLuhnCheckDigit(sb.toString()));
        return sb.toString();
    }

    /**
     * Returns the identifier stored under tracker_imei, creating and storing it on first use; an
     * empty value or "---" counts as unset. Being synchronized, two first calls cannot each
     * generate and store a different random value.
     */
    static synchronized String getImei(SharedPreferences prefs, TelephonyManager manager) {
        String result;

        String trackerImei = prefs.getString("tracker_imei", "");

        if (!trackerImei.equals("") && !trackerImei.equals("---")) {
            log.debug("getImei(): cached " + trackerImei);
            return trackerImei;
        }

        result = null;
        // the hardware device id is only queried below Android Q
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            try {
                // Any failure, such as a refused phone-state permission, leaves result null and
                // falls through to a random identifier.
                result = manager.getDeviceId();
            } catch (Throwable ignored) {
            }

        if (result == null || result.equals("") || result.equals("---")) {
            result = generateRandomImei();
        }

        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next call already returns the stored value.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tracker_imei", result);
        editor.apply();

        // trackerImei still holds the unset value read above, so the log shows the old and new
        // values side by side.
        log.debug("getImei(): cached " + trackerImei + " final " + result);

        return result;
    }

    /**
     * True only for a 15-character id that does not start with "00"; ids from generateRandomImei
     * always start with "00", and any other length is rejected too.
     */
    static boolean isHardwareImei(String imei) {
        return imei.length() == 15 && !imei.startsWith("00");
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    /**
     * When osmdroid rejects the scaling with IllegalArgumentException, the unscaled box is
     * returned instead of propagating the error.
     */
    static BoundingBox increaseByScale(BoundingBox bb, float factor) {
        try {
            return bb.increaseByScale(factor);
        } catch (IllegalArgumentException ignored) {
            return bb;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so v >>> 4 stays within
            // 0 to 15; 0xA7 becomes "A7", high nibble first.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * The 32-byte digest becomes 64 upper-case hex characters; an empty string is returned if
     * SHA-256 is unavailable.
     */
    static String hexSHA256(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(s.getBytes(TrackerUtils.UTF_8));
            return bytesToHex(digest.digest());
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
    }

    /**
     * Both helpers read the same monotonic since-boot clock, so their difference is a real age
     * unaffected by wall-clock changes.
     */
    static long systemElapsedRealtimeNanos() {
        return SystemClock.elapsedRealtimeNanos();
    }

    static long locationElapsedRealtimeNanos(Location location) {
        return location.getElapsedRealtimeNanos();
    }

    /**
     * Nanoseconds to milliseconds: a gap of 7,500,000,000 ns gives 7500 ms.
     */
    static long locationAgeMillis(Location location) {
        return (TrackerUtils.systemElapsedRealtimeNanos() - TrackerUtils.locationElapsedRealtimeNanos(location)) / 1000000;
    }

    /**
     * Checks run in priority order: OFF when both GPS and network providers are disabled, whatever
     * the fix; UNAVAILABLE for no fix or one at exactly 0°, 0°; LOW_ACCURACY when accuracy is 100
     * m or worse, which also catches NaN because the negated comparison is then true; otherwise
     * AVAILABLE.
     */
    static LocationStatus locationStatus(Location location, LocationManager locationManager) {
        LocationStatus result = LocationStatus.AVAILABLE;

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            result = LocationStatus.OFF;
        else if (location == null || location.getLatitude() == 0.0 && location.getLongitude() == 0.0)
            result = LocationStatus.UNAVAILABLE;
        else if (!(location.getAccuracy() < 100.f))
            result = LocationStatus.LOW_ACCURACY;

        return result;
    }

    /**
     * Local time first, then local date, joined by two spaces, a bar and two spaces.
     */
    static String formatDateTime(long utcTimeMillis) {
        return formatTime(utcTimeMillis) + "  |  " + formatDate(utcTimeMillis);
    }

    static String formatDateTimeUtc(long utcTimeMillis) {
        return formatTimeUtc(utcTimeMillis) + "  |  " + formatDateUtc(utcTimeMillis);
    }

    /**
     * The track helpers take Unix seconds and scale to milliseconds; the product is long, so
     * realistic timestamps do not overflow.
     */
    static String formatTrackDate(long secs) {
        return formatDate(secs * 1000);
    }

    static String formatTrackDateUtc(long secs) {
        return formatDateUtc(secs * 1000);
    }

    static String formatTrackTime(long secs) {
        return formatTime(secs * 1000);
    }

    static String formatTrackTimeUtc(long secs) {
        return formatTimeUtc(secs * 1000);
    }

    /**
     * Joined by a single space, unlike the bar separator of formatDateTime.
     */
    static String formatTrackDateTime(long secs) {
        long millis = secs * 1000;
        return formatTime(millis) + " " + formatDate(millis);
    }

    static String formatTrackDateTimeUtc(long secs) {
        long millis = secs * 1000;
        return formatTimeUtc(millis) + " " + formatDateUtc(millis);
    }

    static String formatDate(long utcTimeMillis) {
        return mDateFormat.format(utcTimeMillis);
    }

    static String formatDateUtc(long utcTimeMillis) {
        return mDateFormatUtc.format(utcTimeMillis);
    }

    /**
     * Changes the given instance and returns it so it can be used inline in the static field
     * initializers.
     */
    private static DateFormat setUtcTimeZone(DateFormat dateFormat) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    static String formatTime(long utcTimeMillis) {
        return mTimeFormat.format(utcTimeMillis);
    }

    static String formatTimeUtc(long utcTimeMillis) {
        return mTimeFormatUtc.format(utcTimeMillis);
    }

    /**
     * %08.5f pads to width 8 with zeros and 5 decimals, and the hemisphere letter replaces the
     * sign: -3.5 gives S03.50000°, 48.1 gives N48.10000°, and -0.0 is not below 0.0 so it gives N.
     */
    static String formatLatitude(double lat) {
        return String.format(Locale.US, "%s%08.5f°", lat < 0.0 ? "S" : "N",  Math.abs(lat));
    }

    /**
     * Longitudes of 100 or more need nine characters and simply exceed the width: -122.4 gives
     * W122.40000°.
     */
    static String formatLongitude(double lon) {
        return String.format(Locale.US, "%s%08.5f°", lon < 0.0 ? "W" : "E",  Math.abs(lon));
    }

    /**
     * Two-digit hex checksum: each character's code modulo 64 picks one of the 64 key characters,
     * and the picks are XORed together. Key characters are all below 128, so the result stays
     * within 0 to 127 and needs at most two hex digits; a single digit gets a leading 0. Empty
     * input gives "00", order does not matter, and a repeated character cancels, so "aa" also
     * gives "00".
     */
    static String reportChecksum(String s) {
        String key = "wAd0cPkme088auc4ctCZ2MPVSDRB0tdesdMZ8lWMTWeIwdlJWyUP9e50HfVVDoVp";
        int result = 0;
        for (int i = 0; i < s.length(); i++) {
            result ^= key.charAt(s.charAt(i) % 64);
        }
        String checksum = Integer.toHexString(result);
        if (checksum.length() == 1)
            checksum = "0" + checksum;
        return checksum.toUpperCase();
    }

    /**
     * Android N and later use the flagged overload; older versions only have the single-argument
     * one.
     */
    static Spanned fromHtml(String s) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(s);
    }

    static String getImei(Context context, SharedPreferences sharedPreferences) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return getImei(sharedPreferences, manager);
    }

    /**
     * Skips a closing activity so no dialog is shown on it. The readme_dialog_text resource takes
     * the identifier as its format argument and is parsed as HTML.
     */
    static void showReadme(Context context, SharedPreferences sharedPreferences) {
        if (isActivityFinishing(context))
            return;

        String trackerImei = getImei(context, sharedPreferences);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(fromHtml(String.format(context.getString(R.string.readme_dialog_text), trackerImei)))
                .setTitle(R.string.readme_dialog_title)
                .setPositiveButton(R.string.readme_dialog_close, (dialogInterface, which) -> {
                })
                .show();
        // The message view exists only once show() has built the dialog; LinkMovementMethod makes
        // the HTML links in it tappable.
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    static void showAbout(Context context, SharedPreferences sharedPreferences) {
        if (isActivityFinishing(context))
            return;

        String versionName = getVersionName(context);
        String trackerImei = getImei(context, sharedPreferences);

        // The about text takes the version name first and the identifier second, so the resource's
        // placeholders must follow that order.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(fromHtml(String.format(context.getString(R.string.about_dialog_text), versionName, trackerImei)))
                .setTitle(R.string.about_dialog_title)
                .setPositiveButton(R.string.about_dialog_close, (dialogInterface, which) -> {
                })
                .show();
        TextView textView = dialog.findViewById(android.R.id.message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Sizes scale with screen density: at density 2.0 the text is 28 px and the bar sits 20 px
     * from the bottom-right corner. The overlay is returned so the caller can adjust or remove it
     * later.
     */
    static ScaleBarOverlay addScaleBarOverlay(Context context, MapView mapView) {
        ScaleBarOverlay scaleBarOverlay = new ScaleBarOverlay(mapView);
        scaleBarOverlay.setAlignRight(true);
        scaleBarOverlay.setAlignBottom(true);
        scaleBarOverlay.setMaxLength(1.f);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        scaleBarOverlay.setTextSize(14.f * metrics.density);
        scaleBarOverlay.setScaleBarOffset((int)(10 * metrics.density), (int)(10 * metrics.density));
        mapView.getOverlays().add(scaleBarOverlay);
        return scaleBarOverlay;
    }

    /**
     * Only the static field is replaced; anything that already took the previous source object
     * keeps using it, so this must run before the map reads the field.
     */
    public static void setOnlineTileSourceBase(Context c)
    {
        GPSHOME_EU_TILESOURCE = new XYTileSource("GPShome",
                0, 19, 256, ".png",
                new String[] { c.getResources().getString(R.string.tile_source) },
                "© OpenStreetMap contributors") {
        };
    }

    /**
     * Contexts that are not activities, such as services, never count as finishing.
     */
    static boolean isActivityFinishing(Context context) {
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    /**
     * True only when every permission checked for this API level is granted.
     */
    public static Boolean permissionsGranted(final Context context) {
        return !permissionsNotGranted(context);
    }

    /**
     * The checked set depends on the API level: Q and later add background location and activity
     * recognition and drop READ_PHONE_STATE, matching getImei reading the device id only below Q;
     * P adds FOREGROUND_SERVICE to the base set. One missing permission is enough to return true.
     * Each call also logs the SDK level.
     */
    public static Boolean permissionsNotGranted(final Context context) {
        log.info("VERSION.SDK_INT: " + Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * True only when both storage permissions are granted; these are requested separately through
     * requestFilePermissions.
     */
    public static Boolean filePermissionsGranted(final Context context) {
        log.info("filePermissionsGranted()");
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the same per-level split as permissionsNotGranted minus the location permissions, which
     * checkPermission asks for first; all go in one system request under ALL_PERMISSIONS_REQUEST.
     */
    public static void requestOtherPermissions(Activity activity) {
        log.info("requestOtherPermissions()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED,
                            Manifest.permission.ACTIVITY_RECOGNITION,
                            Manifest.permission.FOREGROUND_SERVICE
                    },
                    ALL_PERMISSIONS_REQUEST
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED,
                            Manifest.permission.FOREGROUND_SERVICE
                    },
                    ALL_PERMISSIONS_REQUEST
            );
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.RECEIVE_BOOT_COMPLETED
                    },
                    ALL_PERMISSIONS_REQUEST
            );
        }
    }

    public static void requestFilePermissions(Activity activity) {
        log.info("requestFilePermissions()");
        ActivityCompat.requestPermissions(activity,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                },
                EXTERNAL_STORAGE_PERMISSION_CODE);
    }

    /**
     * Each call starts only the first unmet stage: fine location, then background location on Q
     * and later, then the remaining permissions. To move to the next stage it has to be called
     * again after the previous request finishes.
     */
    public static void checkPermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestOtherPermissions(activity);
                } else {
                    askPermissionForBackgroundUsage(activity);
                }
            } else {
                requestOtherPermissions(activity);
            }
        } else {
            askForLocationPermission(activity);
        }
    }

    public static void askForLocationPermission(final Activity activity)
    {
        log.info("askForLocationPermission");
        // Shows an explanation first when the system asks for a rationale; OK then sends the
        // request and Cancel does nothing, leaving location missing until the next call. Otherwise
        // the request goes straight to the system.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(R.string.need_permissions_title);
            alertDialog.setMessage(activity.getString(R.string.need_file_location_permissions_text));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(
                                    activity,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    LOCATION_PERMISSION_CODE);
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.need_permissions_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            alertDialog.show();
        }
        else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_CODE);
        }
    }
    /**
     * Static, so the guard covers every activity that calls this method, not only the one that
     * opened the dialog.
     */
    private static boolean mBackgroundUsagePermissionDialogVisible = false;
    public static void askPermissionForBackgroundUsage(final Activity activity)
    {
        log.info("askPermissionForBackgroundUsage");

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // The flag stops repeated calls from stacking rationale dialogs. The two buttons clear
            // it, and so does closing the dialog with back or a tap outside.
            if(!mBackgroundUsagePermissionDialogVisible) {
                mBackgroundUsagePermissionDialogVisible = true;
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(R.string.need_permissions_title);
                alertDialog.setMessage(activity.getString(R.string.need_permissions_bg_text));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mBackgroundUsagePermissionDialogVisible = false;
                                ActivityCompat.requestPermissions(
                                        activity,
                                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                        BACKGROUND_LOCATION_PERMISSION_CODE);
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.need_permissions_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mBackgroundUsagePermissionDialogVisible = false;
                            }
                        });
                alertDialog.setOnCancelListener(dialog -> mBackgroundUsagePermissionDialogVisible = false);
                alertDialog.show();
            }
        } else {
            // No rationale wanted, so the system prompt is shown directly and the visibility flag
            // is not involved.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_LOCATION_PERMISSION_CODE);
        }
    }
}
