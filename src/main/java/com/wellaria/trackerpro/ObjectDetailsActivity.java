/*
 * Shows the details of the tracked object chosen by the object_id intent extra, read from the data
 * GpsHome keeps cached. The views are found once in onCreate, and updateDetails fills them again
 * on every resume, so changes made in ObjectEditorActivity appear on return. Menu items and view
 * handlers open the editor in edit or pricing-plan mode, close the screen, or confirm and run
 * DeleteObjectTask. That task reads mObjectId and mDeleteToast from this activity.
 */
package com.wellaria.trackerpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.ActionBar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectDetailsActivity extends BaseActivity {
    private static final Logger log = LoggerFactory.getLogger(ObjectDetailsActivity.class);

    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;

    private ActionBar mActionBar;

    private ImageView mObjectIcon;
    private TextView  mObjectName;
    private TextView  mObjectImei;
    private TextView  mObjectGroup;
    private TextView  mObjectCurrentPricingPlan;
    private TextView  mObjectNextPricingPlan;
    private TextView  mObjectTimezone;

    private GpsHome.CachedData mCachedData;

    /**
     * Set from the intent in updateDetails, so it stays 0 until the first resume; DeleteObjectTask
     * and the editor intents read it.
     */
    long mObjectId;
    /**
     * Created once in onCreate; DeleteObjectTask shows and cancels it.
     */
    Toast mDeleteToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.debug("onCreate(): savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mPrefs.getBoolean("log_enabled", false));

        // This has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.object_details_title);

        setContentView(R.layout.object_details);

        mObjectIcon = findViewById(R.id.objectIcon);
        mObjectName = findViewById(R.id.objectName);

        mObjectImei = findViewById(R.id.objectImei);
        mObjectGroup = findViewById(R.id.objectGroup);

        mObjectCurrentPricingPlan = findViewById(R.id.objectCurrentPricingPlan);
        mObjectNextPricingPlan = findViewById(R.id.objectNextPricingPlan);
        mObjectTimezone = findViewById(R.id.objectTimezone);

        mDeleteToast = Toast.makeText(this, R.string.toast_deleting_object, Toast.LENGTH_LONG);

    }

    void updateDetails() {
        // The cache and the id are read again on each call, so the latest cached data is used; a
        // missing extra gives id 0.
        mCachedData = GpsHome.getCachedData();
        mObjectId = getIntent().getLongExtra("object_id", 0);
        GpsHome.UserObj object = mCachedData.userObjects.objects.get(mObjectId);

        log.debug("updateDetails(): object id " + mObjectId + ": " + object);

        // An id missing from the cached objects leaves every view as it was, and no error is
        // shown.
        if (object == null) {
            return;
        }

        mObjectIcon.setImageResource(object.getIconResourceId(this));
        mObjectName.setText(object.name);

        mObjectImei.setText(String.format(getString(R.string.object_details_imei), object.imei));
        // An empty group name is replaced by the no-group text.
        mObjectGroup.setText(String.format(getString(R.string.object_details_group), !object.groupName.isEmpty() ? object.groupName : getString(R.string.object_details_no_group)));
        mObjectCurrentPricingPlan.setText(String.format(getString(R.string.object_details_current_pricing_plan), object.currentPricingPlan));

        // The next-plan line shows only when a next plan is set. With a validity date it is
        // formatted with that date and the plan name; without one, only the plan name is shown.
        if (!object.nextPricingPlan.isEmpty()) {
            mObjectNextPricingPlan.setText(object.currentPricingPlanValidUntil != null
                ? String.format(getString(R.string.object_details_next_pricing_plan), TrackerUtils.formatDate(object.currentPricingPlanValidUntil.getTime()), object.nextPricingPlan)
                : object.nextPricingPlan);
            mObjectNextPricingPlan.setVisibility(View.VISIBLE);
        } else {
            mObjectNextPricingPlan.setVisibility(View.GONE);
        }

        // A zone missing from the user's cached time zones falls back to
        // GpsHome.TimeZone.getSystem with the same key.
        GpsHome.TimeZone zone = mCachedData.userData.timeZones.get(object.tz);
        if (zone == null) {
            zone = GpsHome.TimeZone.getSystem(object.tz);
        }
        mObjectTimezone.setText(zone.name);
    }

    @Override
    public void onResume() {
        log.debug("onResume()");
        super.onResume();
        // Makes the options menu rebuild each time the screen returns.
        invalidateOptionsMenu();
        updateDetails();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.object_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());

        switch (item.getItemId()) {
            case R.id.action_edit:
                Intent intent = new Intent(this, ObjectEditorActivity.class);
                // The editor gets the same id and a mode string; changePricingPlan sends
                // edit_pricing_plan instead of edit.
                intent.putExtra("object_id", mObjectId);
                intent.putExtra("edit_mode", "edit");
                startActivity(intent);
                break;
            case R.id.action_close:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    public void changePricingPlan(View view) {
        Intent intent = new Intent(this, ObjectEditorActivity.class);
        intent.putExtra("object_id", mObjectId);
        intent.putExtra("edit_mode", "edit_pricing_plan");
        startActivity(intent);
    }

    /**
     * Deletion runs only after the user confirms, and Cancel does nothing. The suppression covers
     * the lint check on the task holding this activity.
     */
    @SuppressLint("StaticFieldLeak")
    public void deleteObject(View view) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.delete_object_confirmation_text)
                .setTitle(R.string.delete_object_confirmation_title)
                .setPositiveButton(R.string.delete_object_confirmation_delete,
                        (dialog, which) -> new DeleteObjectTask(this).execute())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    // do nothing
                })
                .show();
    }

}
