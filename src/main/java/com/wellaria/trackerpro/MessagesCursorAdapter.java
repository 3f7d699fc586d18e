/*
 * Binds rows of a message cursor to list items, showing the text, the formatted time and a
 * location status icon, and alternating row backgrounds by position. The cursor must carry the
 * columns selected by MessagesDbHelper's queries, including _id, which CursorAdapter needs.
 */
package com.wellaria.trackerpro;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesCursorAdapter extends CursorAdapter {

    private static final Logger log = LoggerFactory.getLogger(MessagesCursorAdapter.class);

    /**
     * Flags 0 registers no content observer and turns off auto requery, so database changes appear
     * only through a new cursor.
     */
    public MessagesCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.messages_list_item, parent, false);
    }

    /**
     * Even positions get the even colour and odd positions the odd one, e.g. position 3 gets
     * messagesListItemBgOdd. The colour is set on every call so that a reused view never keeps its
     * old colour.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setBackgroundResource(position%2==1 ? R.color.messagesListItemBgOdd : R.color.messagesListItemBgEven);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        TextView text = v.findViewById(R.id.messagesListItemText);
        text.setText(cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageColumns.TEXT)));

        TextView dateTime = v.findViewById(R.id.messagesListItemDateTime);
        // Rows with no stored offset, such as rows written before the column existed, are
        // formatted by TrackerUtils instead.
        if(cursor.isNull(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageColumns.TZ_OFFSET_MILLIS))) {
            dateTime.setText(TrackerUtils.formatDateTime(cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageColumns.TIMESTAMP))));
        } else {
            dateTime.setText(Message.formatDateTime(
                    cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageColumns.TIMESTAMP)),
                    cursor.getLong(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageColumns.TZ_OFFSET_MILLIS))
            ));
        }

        // valueOf throws if the stored name matches no constant.
        LocationStatus ls = LocationStatus.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(MessagesDbHelper.MessageColumns.LOCATION_STATUS)));

        ImageView location = v.findViewById(R.id.messagesListItemLocation);
        location.setImageResource(LocationStatus.getImageResource(ls));
    }
}
