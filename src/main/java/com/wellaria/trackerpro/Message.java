/*
 * Holds one recorded message with its epoch timestamp, time zone offset, location status and
 * location. It formats the time as the wall-clock time at which the message was recorded.
 */
package com.wellaria.trackerpro;

import android.location.Location;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class Message {

    public Message(long id,long timestamp, long tzOffsetMillis, String text, LocationStatus locationStatus, Location location) {
        this.id=id;
        this.timestamp = timestamp;
        this.tzOffsetMillis = tzOffsetMillis;
        this.text = text;
        this.locationStatus = locationStatus;
        this.location = location;
    }
    public long id;
    public long timestamp;
    public long tzOffsetMillis;
    public String text;
    public LocationStatus locationStatus;
    public Location location;

    /**
     * Shifts the UTC epoch time by the offset and then formats it in UTC, which gives the recorded
     * local time; e.g. timestamp 0 with offset 3600000 yields 01:00:00, then the separator, then
     * the short date of 1 January 1970.
     */
    public static String formatDateTime(long timestamp, long tzOffset){

        SimpleDateFormat tf;
        DateFormat df;
        TimeZone tz = TimeZone.getTimeZone("UTC");

        df = DateFormat.getDateInstance(DateFormat.SHORT);
        df.setTimeZone(tz);
        tf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        tf.setTimeZone(tz);

        long t = timestamp+tzOffset;

        String res = tf.format(t);
        res +="  |  " + df.format(t);
        return res;
    }

    public String formatDateTime(){
        return formatDateTime(timestamp, tzOffsetMillis);
    }

    /**
     * Equality uses only the timestamp and the text; id, offset, status and location are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj==null) return false;
        if(!(obj instanceof Message)) return false;
        Message m = (Message)obj;
        if(timestamp==m.timestamp && text.equals(m.text)) return true;
        return false;
    }
}
