/*
 * Activities extending this class attach a base context that has first been passed through the
 * application-wide locale manager's setLocale.
 */
package com.wellaria.trackerpro;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TrackerApplication.localeManager.setLocale(newBase));
    }
}
