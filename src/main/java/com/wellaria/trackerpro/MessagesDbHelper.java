/*
 * Stores messages in SQLite and tracks which of them are still unsent. saveMessage inserts a row
 * into the messages table and puts its new id into unsent_messages; markMessageAsSent deletes only
 * that id, so the message itself stays. The cursor queries all select the same column list, and
 * parseMessage reads that list back into a Message with a Location. onCreate builds the current
 * schema for new databases. onUpgrade brings older files forward by creating the unsent table and
 * adding the columns that later versions introduced.
 */
package com.wellaria.trackerpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.provider.BaseColumns;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesDbHelper extends SQLiteOpenHelper {

    private static final Logger log = LoggerFactory.getLogger(MessagesDbHelper.class);

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so every schema change
     * needs a matching step there as well as in onCreate.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "Messages.db";

    public static interface Tables {
        public static final String MESSAGES = "messages";
        public static final String UNSENT_MESSAGES = "unsent_messages";
    }

    /**
     * Column names of the messages table; BaseColumns contributes _ID, the integer primary key
     * that cursor adapters require under the name _id.
     */
    public static interface MessageColumns extends BaseColumns {
        public static final String TIMESTAMP = "timestamp";
        public static final String TZ_OFFSET_MILLIS = "tz_offset_ms";
        public static final String TEXT = "text";
        public static final String LOCATION_STATUS = "location_status";
        public static final String LOCATION_PROVIDER = "location_provider";
        public static final String LOCATION_LATITUDE = "location_latitude";
        public static final String LOCATION_LONGITUDE = "location_longitude";
        public static final String LOCATION_ALTITUDE = "location_altitude";
        public static final String LOCATION_SPEED = "location_speed";
        public static final String LOCATION_BEARING = "location_bearing";
        public static final String LOCATION_ACCURACY = "location_accuracy";
        public static final String LOCATION_TIMESTAMP = "location_timestamp";
        public static final String LOCATION_ELAPSED_REALTIME = "location_elapsed_realtime";
    }

    /**
     * The unsent table has only _ID, and its values are ids of rows in the messages table.
     */
    public static interface UnsentMessageColumns extends BaseColumns {
    }


    public MessagesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates the full current schema, including both later columns, so a new database never
     * passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.MESSAGES
                + " ("
                + "  " + MessageColumns._ID + " INTEGER PRIMARY KEY,"
                + "  " + MessageColumns.TIMESTAMP + " INTEGER,"
                + "  " + MessageColumns.TZ_OFFSET_MILLIS + " INTEGER,"
                + "  " + MessageColumns.TEXT + " INTEGER,"
                + "  " + MessageColumns.LOCATION_STATUS + " TEXT,"
                + "  " + MessageColumns.LOCATION_PROVIDER + " TEXT,"
                + "  " + MessageColumns.LOCATION_LATITUDE + " REAL,"
                + "  " + MessageColumns.LOCATION_LONGITUDE + " REAL,"
                + "  " + MessageColumns.LOCATION_ALTITUDE + " REAL,"
                + "  " + MessageColumns.LOCATION_SPEED + " REAL,"
                + "  " + MessageColumns.LOCATION_BEARING + " REAL,"
                + "  " + MessageColumns.LOCATION_ACCURACY + " REAL,"
                + "  " + MessageColumns.LOCATION_TIMESTAMP + " INTEGER,"
                + "  " + MessageColumns.LOCATION_ELAPSED_REALTIME + " INTEGER"
                +" )"
        );
        // Each row here marks one message as not yet sent.
        db.execSQL("CREATE TABLE " + Tables.UNSENT_MESSAGES + " ("
                + "  " + UnsentMessageColumns._ID + " INTEGER PRIMARY KEY"
                +" )"
        );
    }

    /**
     * An empty override keeps SQLiteOpenHelper from throwing on a downgrade, so opening proceeds
     * and the newer schema is left in place.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Steps are applied by version range, so a jump covers every step in between; e.g. 2 to 4 adds
     * location_elapsed_realtime and then tz_offset_ms, while 3 to 4 adds only tz_offset_ms.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // IF NOT EXISTS lets this statement run for any older version, whether or not the
            // table is already there.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.UNSENT_MESSAGES + " ("
                    + "  " + UnsentMessageColumns._ID + " INTEGER PRIMARY KEY"
                    + " ) ");
            if(oldVersion<=2 && newVersion>=3) {
                db.execSQL("ALTER TABLE " + Tables.MESSAGES + " ADD COLUMN " + MessageColumns.LOCATION_ELAPSED_REALTIME + " INTEGER");
            }
            if(oldVersion<=3 && newVersion>=4) {
                db.execSQL("ALTER TABLE " + Tables.MESSAGES + " ADD COLUMN " + MessageColumns.TZ_OFFSET_MILLIS + " INTEGER");
            }
        } catch (Exception e){
            // Failures are logged and not rethrown, so the open still completes; any statements
            // after the failing one are skipped.
            log.error("onUpgrade()", e);
        }
    }

    /**
     * Returns every message ordered by id; the caller owns the cursor and must close it.
     */
    public Cursor getAllMessagesCursor(){
        return getReadableDatabase().rawQuery("SELECT"
                +" "+MessageColumns._ID
                + ", " + MessageColumns.TIMESTAMP
                + ", " + MessageColumns.TZ_OFFSET_MILLIS
                + ", " + MessageColumns.TEXT
                + ", " + MessageColumns.LOCATION_STATUS
                + ", " + MessageColumns.LOCATION_PROVIDER
                + ", " + MessageColumns.LOCATION_LATITUDE
                + ", " + MessageColumns.LOCATION_LONGITUDE
                + ", " + MessageColumns.LOCATION_ALTITUDE
                + ", " + MessageColumns.LOCATION_SPEED
                + ", " + MessageColumns.LOCATION_BEARING
                + ", " + MessageColumns.LOCATION_ACCURACY
                + ", " + MessageColumns.LOCATION_TIMESTAMP
                + ", " + MessageColumns.LOCATION_ELAPSED_REALTIME

                + " FROM " + Tables.MESSAGES
                + " ORDER BY " + MessageColumns._ID
                , null
        );
    }

    /**
     * Selects the same columns as getAllMessagesCursor, limited to ids still listed in
     * unsent_messages, i.e. messages that were saved but not yet passed to markMessageAsSent.
     */
    public Cursor getUnsentMessagesCursor(){
        return getReadableDatabase().rawQuery("SELECT"
                        +" "+MessageColumns._ID
                        + ", " + MessageColumns.TIMESTAMP
                        + ", " + MessageColumns.TZ_OFFSET_MILLIS
                        + ", " + MessageColumns.TEXT
                        + ", " + MessageColumns.LOCATION_STATUS
                        + ", " + MessageColumns.LOCATION_PROVIDER
                        + ", " + MessageColumns.LOCATION_LATITUDE
                        + ", " + MessageColumns.LOCATION_LONGITUDE
                        + ", " + MessageColumns.LOCATION_ALTITUDE
                        + ", " + MessageColumns.LOCATION_SPEED
                        + ", " + MessageColumns.LOCATION_BEARING
                        + ", " + MessageColumns.LOCATION_ACCURACY
                        + ", " + MessageColumns.LOCATION_TIMESTAMP
                        + ", " + MessageColumns.LOCATION_ELAPSED_REALTIME

                        + " FROM " + Tables.MESSAGES
                        + " WHERE " + MessageColumns._ID+" IN (SELECT "+ UnsentMessageColumns._ID+" from "+Tables.UNSENT_MESSAGES+")"
                        + " ORDER BY " + MessageColumns._ID
                , null
        );
    }

    /**
     * Looks up one message by id. Because the id is a long, concatenating it into the query yields
     * only digits and an optional minus sign. Returns null when no row matches, and closes the
     * cursor on both paths.
     */
    public Message getMessage(long id){
        Cursor c =  getReadableDatabase().rawQuery("SELECT "
                        + MessageColumns._ID
                        + ", " + MessageColumns.TIMESTAMP
                        + ", " + MessageColumns.TZ_OFFSET_MILLIS
                        + ", " + MessageColumns.TEXT
                        + ", " + MessageColumns.LOCATION_STATUS
                        + ", " + MessageColumns.LOCATION_PROVIDER
                        + ", " + MessageColumns.LOCATION_LATITUDE
                        + ", " + MessageColumns.LOCATION_LONGITUDE
                        + ", " + MessageColumns.LOCATION_ALTITUDE
                        + ", " + MessageColumns.LOCATION_SPEED
                        + ", " + MessageColumns.LOCATION_BEARING
                        + ", " + MessageColumns.LOCATION_ACCURACY
                        + ", " + MessageColumns.LOCATION_TIMESTAMP
                        + ", " + MessageColumns.LOCATION_ELAPSED_REALTIME

                        + " FROM " + Tables.MESSAGES
                        + " WHERE " + MessageColumns._ID + " = " + id
                , null
        );
        log.debug("getMessage("+id+"): cursor count: "+c.getCount());
        // On a fresh cursor, moveToNext moves to the first row; since _id is the primary key,
        // there is at most one row.
        if(c.moveToNext()){
            Message m = parseMessage(c);
            c.close();
            return m;
        }
        c.close();
        return null;
    }

    /**
     * Builds a Message from the row the cursor is positioned on; getColumnIndexOrThrow throws
     * IllegalArgumentException when a needed column is missing from the query. A row without a
     * provider yields a Location with an empty provider and no coordinates set, never null.
     */
    public static Message parseMessage(Cursor cursor){
        Location l;
        if(cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_PROVIDER))){
            l = new Location("");
        } else {
            l = new Location(cursor.getString(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_PROVIDER)));
            l.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_LATITUDE)));
            l.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_LONGITUDE)));
            // Optional values are set only when stored, so hasAltitude, hasSpeed, hasBearing and
            // hasAccuracy stay false for NULL columns, matching what saveMessage wrote.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_ALTITUDE)))
                l.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_ALTITUDE)));
            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_SPEED)))
                l.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_SPEED)));
            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_BEARING)))
                l.setBearing(cursor.getFloat(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_BEARING)));
            if (!cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_ACCURACY)))
                l.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_ACCURACY)));
            l.setTime(cursor.getLong(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_TIMESTAMP)));
            // Rows written before the upgrade from version 2 or earlier hold NULL here.
            if(!cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_ELAPSED_REALTIME))) {
                l.setElapsedRealtimeNanos(cursor.getLong(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_ELAPSED_REALTIME)));
            }
        }

        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MessageColumns.TIMESTAMP));
        log.debug("cursor.getLong(cursor.getColumnIndexOrThrow(\"tz_offset_ms\")): "+
                (cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.TZ_OFFSET_MILLIS))
                        ? TimeZone.getDefault().getOffset(timestamp)
                        : cursor.getLong(cursor.getColumnIndexOrThrow(MessageColumns.TZ_OFFSET_MILLIS)))

        );
        // Without a stored offset, the device's current default zone gives the offset in effect at
        // the timestamp, including daylight saving; e.g. a zone at UTC+1 with one hour of summer
        // time yields 7200000 for a summer timestamp.
        return new Message(
                cursor.getLong(cursor.getColumnIndexOrThrow(MessageColumns._ID)),
                timestamp,
                cursor.isNull(cursor.getColumnIndexOrThrow(MessageColumns.TZ_OFFSET_MILLIS))
                        ? TimeZone.getDefault().getOffset(timestamp)
                        : cursor.getLong(cursor.getColumnIndexOrThrow(MessageColumns.TZ_OFFSET_MILLIS)),
                cursor.getString(cursor.getColumnIndexOrThrow(MessageColumns.TEXT)),
                LocationStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MessageColumns.LOCATION_STATUS))),
                l
        );
    }

    /**
     * Returns messages whose timestamp falls in the local calendar day containing d, using the
     * default time zone. For example, d at 14:30 on some day gives from = 00:00 that day and to =
     * 00:00 the next day. Both bounds are inclusive, so a message stamped exactly at the next
     * midnight matches both days.
     */
    public Cursor getMessagesCursor(Date d){
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        long now, from, to;
        // now is used only in the debug log.
        now = cal.getTime().getTime();
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 000);
        from = cal.getTime().getTime();
        // Adding a day through the Calendar handles month ends and days that are 23 or 25 hours
        // long around daylight saving changes.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        to = cal.getTime().getTime();
        log.debug("getMessagesCursor("+TrackerUtils.formatDateTime(d.getTime())+" / "+TrackerUtils.formatDateTime(now)+"): from "+TrackerUtils.formatDateTime(from)+" to "+TrackerUtils.formatDateTime(to));
        // Filtering uses the UTC epoch timestamp alone; the stored tz_offset_ms plays no part in
        // choosing the day.
        return getReadableDatabase().rawQuery("SELECT"
                        + " "+MessageColumns._ID
                        + ", " + MessageColumns.TIMESTAMP
                        + ", " + MessageColumns.TZ_OFFSET_MILLIS
                        + ", " + MessageColumns.TEXT
                        + ", " + MessageColumns.LOCATION_STATUS
                        + ", " + MessageColumns.LOCATION_PROVIDER
                        + ", " + MessageColumns.LOCATION_LATITUDE
                        + ", " + MessageColumns.LOCATION_LONGITUDE
                        + ", " + MessageColumns.LOCATION_ALTITUDE
                        + ", " + MessageColumns.LOCATION_SPEED
                        + ", " + MessageColumns.LOCATION_BEARING
                        + ", " + MessageColumns.LOCATION_ACCURACY
                        + ", " + MessageColumns.LOCATION_TIMESTAMP
                        + ", " + MessageColumns.LOCATION_ELAPSED_REALTIME
                        + " FROM " + Tables.MESSAGES
                        + " WHERE " + MessageColumns.TIMESTAMP + " >= " + from
                        + " AND " + MessageColumns.TIMESTAMP + " <= " + to + " "
                        + " ORDER BY " + MessageColumns._ID
                , null
        );
    }
    /**
     * Inserts the message, then inserts its id into unsent_messages, and returns the new row id.
     * synchronized serialises saves through this helper, so each pair of inserts completes before
     * the next save starts; markMessageAsSent does not take this lock.
     */
    public synchronized long saveMessage(Message m){
        ContentValues vals = new ContentValues();
        vals.put(MessageColumns.TIMESTAMP, m.timestamp);
        vals.put(MessageColumns.TZ_OFFSET_MILLIS, m.tzOffsetMillis);
        vals.put(MessageColumns.TEXT, m.text);
        vals.put(MessageColumns.LOCATION_STATUS, m.locationStatus.name());
        // With a null location, all location columns stay NULL, and parseMessage then returns a
        // Location with an empty provider.
        if(m.location!=null){
            vals.put(MessageColumns.LOCATION_PROVIDER, m.location.getProvider());
            vals.put(MessageColumns.LOCATION_LATITUDE, m.location.getLatitude());
            vals.put(MessageColumns.LOCATION_LONGITUDE, m.location.getLongitude());
            // Values the Location lacks are left out, so their columns stay NULL.
            if(m.location.hasAltitude()) vals.put(MessageColumns.LOCATION_ALTITUDE, m.location.getAltitude());
            if(m.location.hasSpeed()) vals.put(MessageColumns.LOCATION_SPEED, m.location.getSpeed());
            if(m.location.hasBearing()) vals.put(MessageColumns.LOCATION_BEARING, m.location.getBearing());
            if(m.location.hasAccuracy()) vals.put(MessageColumns.LOCATION_ACCURACY, m.location.getAccuracy());
            vals.put(MessageColumns.LOCATION_TIMESTAMP, m.location.getTime());
            // Elapsed realtime is always written when a location is present, even when it is 0.
            vals.put(MessageColumns.LOCATION_ELAPSED_REALTIME, m.location.getElapsedRealtimeNanos());
        }
        long id = getWritableDatabase().insert(Tables.MESSAGES, null, vals);
        // The same ContentValues is emptied and reused for the second insert.
        vals.clear();
        vals.put(UnsentMessageColumns._ID, id);
        getWritableDatabase().insert(Tables.UNSENT_MESSAGES, null, vals);
        return id;
    }
    /**
     * Deletes only the unsent marker for m.id; the message row stays in the messages table and
     * still shows in the other cursors. An id with no marker deletes nothing.
     */
    public void markMessageAsSent(Message m){
        getWritableDatabase().delete(Tables.UNSENT_MESSAGES, UnsentMessageColumns._ID+" = "+m.id, null);
    }
}
