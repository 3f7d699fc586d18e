/*
 * Keeps outgoing reports in a SQLite table, report_queue, keyed by a destination number.
 * queueReport stores each report as a format template. getQueuedReport returns the highest-id
 * entry for a destination with the row id filled in and a checksum appended, and
 * removeQueuedReport deletes an entry by destination and id. All queue methods are synchronized on
 * the helper, so calls on one instance do not interleave.
 */
package com.wellaria.trackerpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportsDbHelper extends SQLiteOpenHelper {
    private static final Logger log = LoggerFactory.getLogger(ReportsDbHelper.class);

    /**
     * onUpgrade and onDowngrade do nothing, so an existing file keeps its table as it is on any
     * version change.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Reports-2.db";


    /**
     * report_id is an INTEGER PRIMARY KEY, so SQLite assigns it as the row id when queueReport
     * leaves it out.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE report_queue ( " +
            " report_id INTEGER PRIMARY KEY, " +
            " report_dest INTEGER, " +
            " report_data BLOB, " +
            " report_status INTEGER )";

    private static final String SQL_DELETE_ENTRIES ="DROP TABLE IF EXISTS report_queue";


    public ReportsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ignore downgrade, just leave the db as it is
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nothing to upgrade
    }

    /**
     * Returns the new row id, or -1 if the insert fails; report_status is left NULL.
     */
    public synchronized long queueReport(int port, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("report_dest", port);
        values.put("report_data", data);
        SQLiteDatabase db = getWritableDatabase();
        return db.insert("report_queue", null, values);
    }

    public synchronized QueuedReport getQueuedReport(int dest) {
        SQLiteDatabase db = getReadableDatabase();
        // Takes the single row with the highest report_id for dest.
        Cursor reportCursor = db.query("report_queue", new String[]{"report_id", "report_data"}, "report_dest = " + dest, null, null, null, "report_id desc", "1");
        if (reportCursor != null && reportCursor.getCount() > 0) {
            reportCursor.moveToFirst();
            long id = reportCursor.getLong(0);
            byte[] data = reportCursor.getBlob(1);
            reportCursor.close();
            String formattedId = Long.toString(id);
            // the stored report is a format string taking the report id
            String report = String.format(Locale.US, new String(data, TrackerUtils.UTF_8), formattedId);
            report += "*" + TrackerUtils.reportChecksum(report) + "!";
            log.debug("getQueuedReport(): " + report);
            return new QueuedReport(id, dest, report.getBytes(TrackerUtils.UTF_8), formattedId.getBytes(TrackerUtils.UTF_8));
        }
        // Reached only when no row matched; the cursor is closed before null is returned.
        if (reportCursor != null) {
            reportCursor.close();
        }
        return null;
    }


    public synchronized int getQueuedReportCount(int dest) {
        SQLiteDatabase db = getReadableDatabase();
        // count(*) always yields one row, so the zero fallback below covers only a null cursor.
        Cursor countCursor = db.rawQuery("select count(*) from report_queue where report_dest = " + dest, null);
        if (countCursor != null && countCursor.getCount() > 0) {
            countCursor.moveToFirst();
            int count = countCursor.getInt(0);
            countCursor.close();
            return count;
        }
        return 0;
    }


    public synchronized boolean removeQueuedReport(int dest, long id) {
        SQLiteDatabase db = getWritableDatabase();
        // Both id and destination must match; any result other than exactly one deleted row, such
        // as an id already removed, is logged and returns false.
        int updated = db.delete("report_queue", "report_id = " + id + " and report_dest = " + dest, null);
        if (updated != 1) {
            log.error("removeQueuedReport(" + dest + ", " + id + "): removal failed");
            return false;
        }
        return true;
    }

}
