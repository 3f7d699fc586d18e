/*
 * Makes a spinner report a repeated choice: Spinner calls its OnItemSelectedListener only when the
 * selection changes, so setSelection calls the listener itself when the chosen position is already
 * selected.
 */
package com.wellaria.trackerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A Spinner that notifies the OnItemSelectedListener again when the
 * already selected item is selected once more.
 */
public class NoDefaultSpinner extends AppCompatSpinner {
    public NoDefaultSpinner(Context context) {
        super(context);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        int prevPos = getSelectedItemPosition();
        super.setSelection(position);
        AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
        // Fires only when the position was selected before and still is afterwards, so a real
        // change is not reported twice. Example: with item 2 selected, setSelection(2) calls
        // onItemSelected(null, null, 2, 0), so listeners must accept a null parent and view.
        if (listener != null && position == getSelectedItemPosition() && prevPos == position) {
            listener.onItemSelected(null, null, position, 0);
        }
    }
}
