package com.wellaria.trackerpro;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a GPX 1.0 track, one point per location. TrackFileWriter rewrites the footer after
 * every point, so the file is a whole GPX document at all times.
 */
class GPXWriter extends TrackFileWriter {
    private static final String FOOTER = "</trkseg>\n</trk>\n</gpx>\n";

    GPXWriter(File file, String name) throws IOException {
        super(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.0\" creator=\"GPShomeTracker\" xmlns=\"http://www.topografix.com/GPX/1/0\">\n"
                + "<trk>\n<name>" + escape(name) + "</name>\n<trkseg>\n", FOOTER, TrackerUtils.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String formatTime(long utcMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(utcMillis);
    }

    void writeLocation(Location location) throws IOException {
        // 0,0 is the service's report without a fix (see TrackerUtils.locationStatus), not a point
        if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
            return;
        }
        StringBuilder point = new StringBuilder(String.format(Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\">\n",
                location.getLatitude(), location.getLongitude()));
        if (location.hasAltitude())
            point.append(String.format(Locale.US, "<ele>%.1f</ele>\n", location.getAltitude()));
        point.append("<time>").append(formatTime(location.getTime())).append("</time>\n");
        if (location.hasBearing())
            point.append(String.format(Locale.US, "<course>%.1f</course>\n", location.getBearing()));
        if (location.hasSpeed())
            point.append(String.format(Locale.US, "<speed>%.2f</speed>\n", location.getSpeed()));
        // the accuracy as the reports send it: hdop = accuracy / 20
        if (location.hasAccuracy())
            point.append(String.format(Locale.US, "<hdop>%.2f</hdop>\n", location.getAccuracy() / 20d));
        writeChunk(point.append("</trkpt>\n").toString());
    }

    /**
     * Keeps the sentence as a comment between the points.
     */
    void writeNmea(String nmea, long timestamp) throws IOException {
        writeChunk("<!-- " + formatTime(timestamp) + " " + nmea.trim().replace("--", "- -") + " -->\n");
    }
}
