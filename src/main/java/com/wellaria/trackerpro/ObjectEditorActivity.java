/*
 * Runs a multi-page wizard that adds an object, edits it, or changes only its pricing plan,
 * according to the "edit_mode" intent extra. Every page view is inflated once from a single layout
 * and lent to a ViewPager by the inner adapter. The adapter's page-change listener sets the action
 * bar title, shows or hides the keyboard, and refreshes the review and confirm pages. Button
 * handlers named after each page move between pages. They skip the IMEI page when the chosen
 * tracker model id is 0, and they skip the review page unless the existing object's current
 * pricing plan id is above 1. IMEI verification, saving and plan changes run in AsyncTasks that
 * call GpsHome on a background thread, then either finish the activity or show an error dialog and
 * rebuild every page from a fresh cache snapshot through prefillDetails.
 */
package com.wellaria.trackerpro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * onCreate and prefillDetails read mCachedData.userData and mCachedData.userObjects directly, so
 * the GpsHome cache must hold both when the activity starts.
 */
public class ObjectEditorActivity extends BaseActivity {

    /**
     * Group id sentinels. NO_GROUP_ID is the "no group" entry at the head of the group list, and
     * ADD_GROUP_ID is the trailing "add group" entry; getGroups builds both. NEW_GROUP_ID tags a
     * group typed into the add-group dialog that the cache does not know yet, and confirmCreate
     * sends such a group by name instead of by id.
     */
    static final long NO_GROUP_ID = 0;
    static final long ADD_GROUP_ID = -200000000;
    static final long NEW_GROUP_ID = -300000000;

    static final Logger log = LoggerFactory.getLogger(ObjectEditorActivity.class);
    /**
     * Snapshot of GpsHome's cache taken in onCreate and replaced after a failed save or plan
     * change. Every adapter, and the lookup of the edited object by mObjectId, reads from it.
     */
    GpsHome.CachedData mCachedData;
    /**
     * Compared below against "add", "edit" and "edit_pricing_plan". It decides the first page,
     * what Back and Skip do, the confirm button label, and whether an object id is sent when
     * saving.
     */
    String mEditMode;

    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;

    /**
     * Read from the "object_id" extra, or 0 when absent. When the cache has no object under this
     * id, nothing is prefilled and a typed IMEI is always verified, as for a new object.
     */
    long mObjectId;
    EditText mObjectName;
    Button mNameNext;
    ArrayAdapter<Long> mObjectIconAdapter;
    Spinner mObjectIcon;

    ArrayAdapter<GpsHome.TrackerModel> mTrackerAdapter;
    Spinner mTrackerSpinner;
    EditText mImei;
    Button mImeiNext;
    Button mPricingPlanSkip;
    Button mConfirmCreate;
    RadioButton mSwitchAfter;
    RadioButton mSwitchNow;

    ArrayAdapter<GpsHome.TimeZone> mTzAdapter;
    Spinner mTzSpinner;
    CheckBox mDstCheckbox;
    /**
     * Last position picked in the group spinner while the group page was showing. Cancelling the
     * add-group dialog restores it.
     */
    int mGroupSpinnerPrevSelection = 0;

    ArrayAdapter<GpsHome.ObjGroup> mGroupAdapter;
    Spinner mGroupSpinner;
    /**
     * Plan tapped in the plan list, or null when none was tapped or the user confirmed skipping.
     * It is sent as the plan id on save and shown on the review and confirm pages.
     */
    GpsHome.PricingPlan mChosenPricingPlan;
    TextView mPricingPlanDetails;
    ListView mPricingPlanList;
    ArrayAdapter<GpsHome.PricingPlan> mPricingPlanAdapter;
    ImageView mConfirmObjectIcon;
    TextView mConfirmObjectName;
    TextView mConfirmImei;
    TextView mConfirmGroup;
    TextView mConfirmPricingPlan;
    TextView mConfirmTz;
    TextView mCurrentPricingPlan;
    TextView mNewPricingPlan;
    TextView mCurrentPricingPlanValidUntil;

    private ObjectEditorPagerAdapter mObjectEditorPagerAdapter;
    ViewPager mViewPager;
    ActionBar mActionBar;
    /**
     * Holds all page views until the pager adapter moves them into the ViewPager, so it must be
     * inflated before the adapter is attached.
     */
    private View pagesView;

    /**
     * Serves pre-inflated pages instead of inflating one per position. The page constants are
     * indices into pageIds, so their order sets both the swipe order and the index arithmetic in
     * onBackPressed.
     */
    private class ObjectEditorPagerAdapter extends PagerAdapter {

        private static final int PAGE_NAME = 0;
        private static final int PAGE_TRACKER = 1;
        private static final int PAGE_IMEI = 2;
        private static final int PAGE_TZ = 3;
        private static final int PAGE_GROUP = 4;
        private static final int PAGE_CHOOSE_PRICING_PLAN = 5;
        private static final int PAGE_PRICING_PLAN_DETAILS = 6;
        private static final int PAGE_REVIEW_PRICING_PLAN = 7;
        private static final int PAGE_CONFIRM = 8;

        private int pageIds[] = new int[]{
                R.id.namePage,
                R.id.trackerPage,
                R.id.imeiPage,
                R.id.tzPage,
                R.id.groupPage,
                R.id.choosePricingPlanPage,
                R.id.pricingPlanDetailsPage,
                R.id.reviewPricingPlanPage,
                R.id.confirmPage,
        };

        /**
         * Fetched when the adapter is constructed in onCreate, once the activity can return system
         * services.
         */
        InputMethodManager mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        ObjectEditorPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log.debug("ObjectEditorPagerAdapter.instantiateItem(" + position + ")");
            // Moves the page out of pagesView into the pager. A view may have only one parent, so
            // it is removed from pagesView before container.addView receives it.
            View v = pagesView.findViewById(pageIds[position]);
            ((ViewGroup) pagesView).removeView(v);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            log.debug("ObjectEditorPagerAdapter.destroyItem(" + position + ")");
            // Hands the view back to pagesView so a later instantiateItem for the same position
            // can find it again by id.
            container.removeView((View) view);
            ((ViewGroup) pagesView).addView((View) view);
        }

        @Override
        public int getCount() {
            // Nine pages, one per entry of pageIds.
            return pageIds.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity is the whole
            // test.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        void showSoftKeyboard(View view) {
            view.requestFocus();
            // SHOW_IMPLICIT asks for the keyboard as if the user had focused the field, after
            // requestFocus has moved focus there.
            mImm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }

        void hideSoftKeyboard(View view) {
            mImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Runs on every page change, whether from a swipe or from a setCurrentItem
                    // call in a handler. The name and IMEI pages raise the keyboard for their
                    // field, and the page that follows each one hides it again.
                    switch (position) {
                        case PAGE_NAME:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_name_header));
                            showSoftKeyboard(mObjectName);
                            break;

                        case PAGE_TRACKER:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_tracker_header));
                            hideSoftKeyboard(mObjectName);
                            break;

                        case PAGE_IMEI:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_imei_header));
                            showSoftKeyboard(mImei);
                            break;

                        case PAGE_TZ:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_tz_header));
                            hideSoftKeyboard(mImei);
                            break;

                        case PAGE_GROUP:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_group_header));
                            break;

                        case PAGE_CHOOSE_PRICING_PLAN:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_choose_pricing_plan_header));
                            break;

                        case PAGE_PRICING_PLAN_DETAILS:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_review_pricing_plan_header));
                            break;

                        case PAGE_REVIEW_PRICING_PLAN:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_review_pricing_plan_header));
                            // With no plan picked, the new-plan line repeats the current plan's
                            // text, so the review page never shows an empty choice.
                            mNewPricingPlan.setText(
                                    mChosenPricingPlan != null ? mChosenPricingPlan.name : mCurrentPricingPlan.getText());
                            break;

                        case PAGE_CONFIRM:
                            mActionBar.setTitle(getResources().getString(R.string.object_editor_confirm_header));
                            // The confirm texts are rebuilt from the live widgets each time this
                            // page is shown, so edits made on earlier pages appear here.
                            updateConfirmDetails();
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            };
        }
    }

    public void nameBack(View view) {
        // In the add and edit flows the name page comes first, so its Back button ends the
        // activity.
        finish();
    }

    public void nameNext(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TRACKER);
    }

    public void trackerBack(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_NAME);
    }

    public void trackerNext(View view) {
        // A missing selection counts as model id 0. Either way the IMEI page is skipped and the
        // wizard goes straight to the time zone page.
        Long modelId = mTrackerSpinner.getSelectedItem() != null ? ((GpsHome.TrackerModel) mTrackerSpinner.getSelectedItem()).id : 0;
        mViewPager.setCurrentItem(
                modelId == 0 ? ObjectEditorPagerAdapter.PAGE_TZ : ObjectEditorPagerAdapter.PAGE_IMEI);
    }

    public void imeiBack(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TRACKER);
    }

    @SuppressLint("StaticFieldLeak")
    public void imeiNext(View view) {
        // Null for a new object, or when mObjectId is not in the cache.
        GpsHome.UserObj object = mCachedData.userObjects.objects.get(mObjectId);

        // Verification is needed only for a non-empty IMEI that differs from the stored one. For
        // example, editing an object without touching its IMEI, or leaving the field empty, moves
        // straight to the time zone page without a server call.
        if (mImei.getText().length() > 0 &&
                (object == null || !object.imei.equals(mImei.getText().toString()))) {
            new AsyncTask<Void, Void, ArrayList<GpsHome.PricingPlan>>() {
                String mErrorMessage;

                @Override
                protected void onPreExecute() {
                    // Disabled while the request runs, so repeated taps cannot start a second
                    // verification; onPostExecute re-enables it on both outcomes.
                    mImeiNext.setEnabled(false);
                }

                @Override
                protected ArrayList<GpsHome.PricingPlan> doInBackground(Void... params) {
                    try {
                        // Returns the pricing plans offered for this IMEI. Any failure leaves null
                        // and sets a message for the error dialog.
                        return GpsHome.verifyObject(mImei.getText().toString());
                    } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                        mErrorMessage = getString(R.string.server_connection_problem);
                    } catch (Throwable e) {
                        mErrorMessage = e.getMessage();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<GpsHome.PricingPlan> pricingPlans) {
                    log.debug("imeiNext(): async task onPostExecute: " + pricingPlans);

                    mImeiNext.setEnabled(true);

                    // The verified plans replace whatever the list held, so the plan chooser
                    // offers only the plans returned for this device.
                    if (pricingPlans != null) {
                        mPricingPlanAdapter.clear();
                        mPricingPlanAdapter.addAll(pricingPlans);
                        mPricingPlanAdapter.notifyDataSetChanged();
                        mPricingPlanList.setSelection(0);
                        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TZ);
                    } else {
                        // This guard comes before every dialog in this class: no dialog is shown
                        // once the activity is finishing.
                        if (!isFinishing()) {
                            new AlertDialog.Builder(ObjectEditorActivity.this)
                                    .setMessage(mErrorMessage)
                                    .setTitle(R.string.verify_object_error_title)
                                    .setPositiveButton(android.R.string.ok,
                                            (dialogInterface, i) -> {
                                            })
                                    .show();
                        }
                    }
                }
            }.execute();
        } else {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TZ);
        }
    }

    public void tzBack(View view) {

        // Mirrors trackerNext: with no model or model id 0 the IMEI page was skipped on the way
        // forward, so Back skips it too.
        Long modelId = mTrackerSpinner.getSelectedItem() != null ? ((GpsHome.TrackerModel) mTrackerSpinner.getSelectedItem()).id : 0;
        mViewPager.setCurrentItem(
                modelId == 0 ? ObjectEditorPagerAdapter.PAGE_TRACKER : ObjectEditorPagerAdapter.PAGE_IMEI);
    }

    public void tzNext(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_GROUP);
    }

    public void groupBack(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_TZ);
    }

    public void groupNext(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    public void choosePricingPlanBack(View view) {
        // In plan-only mode this is the first page, so Back ends the activity.
        if (mEditMode.equals("edit_pricing_plan")) {
            finish();
        } else {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_GROUP);
        }
    }

    public void choosePricingPlanSkip(View view) {
        // When editing, Skip goes straight to the confirm page and leaves mChosenPricingPlan as it
        // was. In the other modes the user must first confirm going on without a plan, and
        // confirming clears any earlier pick.
        if (mEditMode.equals("edit")) {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
        } else {
            if (!isFinishing()) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.pricing_plan_not_selected_message)
                        .setTitle(R.string.pricing_plan_not_selected_title).setPositiveButton(android.R.string.ok,
                        (dialogInterface, i) -> {
                            mChosenPricingPlan = null;
                            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
                        })
                        .setNegativeButton(android.R.string.cancel,
                                (dialogInterface, i) -> {
                                })
                        .show();
            }
        }
    }

    public void pricingPlanDetailsBack(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    public void pricingPlanDetailsChoose(View view) {
        GpsHome.UserObj object = mCachedData.userObjects.objects.get(mObjectId);
        // An existing object whose current plan id is above 1 goes to the review page, where the
        // user decides when the switch happens. Otherwise plan-only mode saves at once and the
        // other modes go to the confirm page.
        if (object != null && object.currentPricingPlanId > 1) {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_REVIEW_PRICING_PLAN);
        } else {
            if (mEditMode.equals("edit_pricing_plan")) {
                changePricingPlan();
            } else {
                mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
            }
        }
    }

    public void reviewPricingPlanBack(View view) {
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    public void reviewPricingPlanChoose(View view) {
        // Switching now needs a second confirmation in a warning dialog. Once past it, both
        // branches behave alike: plan-only mode saves directly and the other modes continue to the
        // confirm page.
        if (mSwitchNow.isChecked()) {
            if (!isFinishing()) {
                new AlertDialog.Builder(ObjectEditorActivity.this)
                        .setMessage(R.string.immediate_pricing_plan_change_warning_message)
                        .setTitle(R.string.immediate_pricing_plan_change_warning_title)
                        .setPositiveButton(android.R.string.ok,
                                (dialogInterface, i) -> {
                                    if (mEditMode.equals("edit_pricing_plan")) {
                                        changePricingPlan();
                                    } else {
                                        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                (dialogInterface, i) -> {
                                })
                        .show();
            }
        } else {
            if (mEditMode.equals("edit_pricing_plan")) {
                changePricingPlan();
            } else {
                mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CONFIRM);
            }
        }
    }

    /**
     * Sends only the plan change for mObjectId: every other field is null, and the switch-now
     * radio button supplies the immediate flag. A non-zero result finishes the activity. A null
     * result (exception) or 0 (returned by editObject or after NotEnoughMoney) shows an error
     * dialog and reloads the pages.
     */
    @SuppressLint("StaticFieldLeak")
    public void changePricingPlan() {
        new AsyncTask<Void, Void, Long>() {
            String mErrorMessage;

            @Override
            protected void onPreExecute() {
                // Disables the confirm button, which onPostExecute re-enables on both outcomes.
                mConfirmCreate.setEnabled(false);
            }

            @Override
            protected Long doInBackground(Void... params) {

                try {
                    long errorId = GpsHome.editObject(mObjectId,
                            null, null, null,
                            null, null,
                            null, null,
                            mChosenPricingPlan != null ? mChosenPricingPlan.id : null,
                            mSwitchNow.isChecked()
                    );
                    // Refreshes GpsHome's object cache before reporting success, so screens opened
                    // afterwards see the new plan.
                    GpsHome.updateUserObjects();
                    return errorId;
                } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                    mErrorMessage = getString(R.string.server_connection_problem);
                } catch (GpsHome.NotEnoughMoney notEnoughMoney) {
                    mErrorMessage = notEnoughMoney.getMessage();
                    try {
                        GpsHome.updateUserObjects();
                        GpsHome.updateGrid();
                        GpsHome.notifyClients(ObjectEditorActivity.this);
                    } catch (GpsHome.InternalFailure internalFailure) {
                        internalFailure.printStackTrace();
                    } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                        networkOrServerFailure.printStackTrace();
                    } catch (GpsHome.NotLoggedIn notLoggedIn) {
                        notLoggedIn.printStackTrace();
                    } catch (GpsHome.MalformedXml malformedXml) {
                        malformedXml.printStackTrace();
                    }
                    return 0l;
                } catch (Throwable e) {
                    mErrorMessage = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Long errorId) {
                log.debug("changePricingPlan(): async task onPostExecute: " + errorId);

                mConfirmCreate.setEnabled(true);

                // Null means an exception was caught and 0 means the change did not go through;
                // both keep the activity open.
                if (errorId == null || errorId == 0) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ObjectEditorActivity.this)
                                .setMessage(mErrorMessage)
                                .setTitle(R.string.add_object_error_title).setPositiveButton(android.R.string.ok,
                                (dialogInterface, i) -> {
                                })
                                .show();
                    }

                    // Takes a fresh cache snapshot and rebuilds every page from it, so the pages
                    // match whatever the server now reports.
                    mCachedData = GpsHome.getCachedData();
                    prefillDetails();
                } else {
                    finish();
                }
            }
        }.execute();
    }

    public void confirmBack(View view) {
        // Always returns to the plan chooser, the page from which both the skip and choose paths
        // lead here.
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    @SuppressLint("StaticFieldLeak")
    public void confirmCreate(View view) {

        new AsyncTask<Void, Void, Long>() {
            String mErrorMessage;

            @Override
            protected void onPreExecute() {
                mConfirmCreate.setEnabled(false);
            }

            @Override
            protected Long doInBackground(Void... params) {

                try {
                    // Resolves the group. An existing group is sent by id with a null name, while
                    // a NEW_GROUP_ID entry from the add-group dialog is sent by name with a null
                    // id. For example, typing "Trucks" when no such group exists sends groupId
                    // null and groupName "Trucks".
                    Long groupId = null;
                    String groupName = null;
                    if (mGroupSpinner.getSelectedItem() != null) {
                        groupId = ((GpsHome.ObjGroup) mGroupSpinner.getSelectedItem()).id;
                    }
                    if (groupId != null && groupId.equals(NEW_GROUP_ID)) {
                        groupName = ((GpsHome.ObjGroup) mGroupSpinner.getSelectedItem()).name;
                    }
                    Long modelId = mTrackerSpinner.getSelectedItem() != null ? ((GpsHome.TrackerModel) mTrackerSpinner.getSelectedItem()).id : null;
                    String tzId = mTzSpinner.getSelectedItem() != null ? ((GpsHome.TimeZone) mTzSpinner.getSelectedItem()).id : null;

                    // In add mode the object id is sent as null; in the other modes it is
                    // mObjectId. The immediate-switch flag is always false here, unlike in
                    // changePricingPlan.
                    long errorId = GpsHome.editObject(mEditMode.equals("add") ? null : mObjectId,
                            mImei.getText().toString(), mObjectName.getText().toString(),
                            modelId,
                            groupName != null ? null : groupId, groupName,
                            (Long) mObjectIcon.getSelectedItem(), tzId,
                            mChosenPricingPlan != null ? mChosenPricingPlan.id : null, false
                    );
                    // After a save the object list and grid are reloaded, then notifyClients is
                    // called, all before onPostExecute runs on the UI thread.
                    GpsHome.updateUserObjects();
                    GpsHome.updateGrid();
                    GpsHome.notifyClients(ObjectEditorActivity.this);

                    return errorId;
                } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                    mErrorMessage = getString(R.string.server_connection_problem);
                } catch (GpsHome.NotEnoughMoney notEnoughMoney) {
                    mErrorMessage = notEnoughMoney.getMessage();
                    try {
                        GpsHome.updateUserObjects();
                        GpsHome.updateGrid();
                        GpsHome.notifyClients(ObjectEditorActivity.this);
                    } catch (GpsHome.InternalFailure internalFailure) {
                        internalFailure.printStackTrace();
                    } catch (GpsHome.NetworkOrServerFailure networkOrServerFailure) {
                        networkOrServerFailure.printStackTrace();
                    } catch (GpsHome.NotLoggedIn notLoggedIn) {
                        notLoggedIn.printStackTrace();
                    } catch (GpsHome.MalformedXml malformedXml) {
                        malformedXml.printStackTrace();
                    }
                    return 0l;
                } catch (Throwable e) {
                    mErrorMessage = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Long errorId) {
                log.debug("confirmCreate(): async task onPostExecute: " + errorId);

                mConfirmCreate.setEnabled(true);

                if (errorId == null || errorId == 0) {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(ObjectEditorActivity.this)
                                .setMessage(mErrorMessage)
                                .setTitle(R.string.add_object_error_title).setPositiveButton(android.R.string.ok,
                                (dialogInterface, i) -> {
                                    // Dismissing the dialog closes the activity only when the
                                    // result was 0 (editObject returned 0, or not enough money).
                                    // After an exception (null) the user stays on the page and can
                                    // retry.
                                    if (errorId != null) {
                                        finish();
                                    }
                                })
                                .show();
                    }

                    // Runs as soon as the dialog is shown, not when it is dismissed, so the pages
                    // are already reloaded behind it.
                    mCachedData = GpsHome.getCachedData();
                    prefillDetails();
                } else {
                    finish();
                }
            }
        }.execute();
    }

    public void changePricingPlan(View view) {
        // Layout-bound variant that only moves to the plan chooser. The no-argument overload
        // performs the server change.
        mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
    }

    @Override
    public void onBackPressed() {
        // Back steps one page back by index, or as the page's own back button does where the
        // forward flow skips a page. In "edit_pricing_plan" mode pages up to the plan chooser are
        // not part of the flow, so Back there leaves the activity.
        int currentItem = mViewPager.getCurrentItem();
        if (currentItem > 0
                && !(mEditMode.equals("edit_pricing_plan")
                && currentItem <= ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN)) {
            // Worked example: from the confirm page (8), Back goes to the plan chooser (5) rather
            // than to the review page (7). From the time zone page (3), Back goes to the tracker
            // page (1) when the model id is 0, as tzBack does.
            if (currentItem == ObjectEditorPagerAdapter.PAGE_CONFIRM) {
                confirmBack(null);
            } else if (currentItem == ObjectEditorPagerAdapter.PAGE_TZ) {
                tzBack(null);
            } else {
                mViewPager.setCurrentItem(currentItem - 1);
            }
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint({"StaticFieldLeak", "ClickableViewAccessibility", "InflateParams"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Configures logging before the first log call below, using the IMEI from
        // TrackerUtils.getImei and the "log_enabled" preference, which defaults to false.
        TrackerUtils.configureLogback(
                this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mPrefs.getBoolean("log_enabled", false));

        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));

        mCachedData = GpsHome.getCachedData();

        mObjectId = getIntent().getLongExtra("object_id", 0);
        mEditMode = getIntent().getStringExtra("edit_mode");

        log.debug("onCreate(): mEditMode: " + mEditMode);

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        mActionBar = getSupportActionBar();

        setContentView(R.layout.object_editor_pager);
        // Inflated without a parent, since its children are moved into the pager one by one as
        // pages are instantiated.
        pagesView = LayoutInflater.from(this).inflate(R.layout.object_editor, null);

        mViewPager = findViewById(R.id.viewPager);
        // With 9 pages and a limit of 10, every page is within reach of any current page. All
        // pages are therefore instantiated and kept, so the widgets found below stay alive while
        // the user moves between pages.
        mViewPager.setOffscreenPageLimit(10);
        mObjectEditorPagerAdapter = new ObjectEditorPagerAdapter();
        mViewPager.setAdapter(mObjectEditorPagerAdapter);
        mViewPager.addOnPageChangeListener(mObjectEditorPagerAdapter.getPageChangeListener());
        // Plan-only mode opens on the plan chooser and never shows the earlier pages;
        // prefillDetails still fills them, and confirmCreate is not reached from this flow.
        if (mEditMode.equals("edit_pricing_plan")) {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_CHOOSE_PRICING_PLAN);
        } else {
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_NAME);
        }

        mObjectIconAdapter = new ArrayAdapter<Long>(this, R.layout.object_icon_spinner_item,
                R.id.objectIconText, new ArrayList<>()) {
            // Both the drop-down rows and the closed spinner are built with super.getView, which
            // fills the text view. Each row then gets the image looked up from the item's icon id;
            // a null item leaves the image unchanged.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView iconView = view.findViewById(R.id.objectIcon);
                Long icon = getItem(position);
                if (icon != null) {
                    iconView.setImageResource(GpsHome.UserData.getIconResourceId(ObjectEditorActivity.this, icon));
                }
                return view;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView iconView = view.findViewById(R.id.objectIcon);
                Long icon = getItem(position);
                if (icon != null) {
                    iconView.setImageResource(GpsHome.UserData.getIconResourceId(ObjectEditorActivity.this, icon));
                }
                return view;
            }
        };
        mObjectIconAdapter.setDropDownViewResource(R.layout.object_icon_spinner_item);
        mObjectIcon = pagesView.findViewById(R.id.objectIconSpinner);
        mObjectIcon.setAdapter(mObjectIconAdapter);

        mObjectName = pagesView.findViewById(R.id.objectName);
        mNameNext = pagesView.findViewById(R.id.nameNext);
        mObjectName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Next on the name page is enabled only for a non-empty name. The text is also
                // mirrored to the confirm page as it changes, which is why the confirm views must
                // be found before prefillDetails sets the name.
                mNameNext.setEnabled(!editable.toString().isEmpty());
                mConfirmObjectName.setText(editable);
            }
        });

        mTrackerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>());
        mTrackerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTrackerSpinner = pagesView.findViewById(R.id.trackerSpinner);
        mTrackerSpinner.setAdapter(mTrackerAdapter);

        mImei = pagesView.findViewById(R.id.imeiEditText);
        mImeiNext = pagesView.findViewById(R.id.imeiNext);
        // Stays enabled even with an empty IMEI, because imeiNext then simply moves on to the time
        // zone page.
        mImeiNext.setEnabled(true);
        mImei.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Raw copy of the typed IMEI; updateConfirmDetails replaces it with the formatted
                // IMEI line when the confirm page opens.
                mConfirmImei.setText(editable);
            }
        });

        mTzAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>());
        mTzAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTzSpinner = pagesView.findViewById(R.id.tzSpinner);
        mTzSpinner.setAdapter(mTzAdapter);
        mTzSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mDstCheckbox = pagesView.findViewById(R.id.dstCheckBox);

        mGroupAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new ArrayList<>());
        mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGroupSpinner = pagesView.findViewById(R.id.groupSpinner);
        mGroupSpinner.setAdapter(mGroupAdapter);
        mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selection events that arrive while another page is showing, for example ones
                // caused by prefillDetails, are ignored. The dialog therefore opens only for a
                // pick on the group page, and the remembered position is not overwritten.
                if (mViewPager.getCurrentItem() == ObjectEditorPagerAdapter.PAGE_GROUP) {
                    // the last entry is the "add group" item
                    if (i == mGroupAdapter.getCount() - 1) {

                        // Captured before mGroupSpinnerPrevSelection is overwritten below with the
                        // add-group position, so Cancel can restore the pick that was active
                        // before.
                        int prevSelectedItemPosition = mGroupSpinnerPrevSelection;
                        log.debug("addgroup: i " + i + " prevSelectedItemPosition " + prevSelectedItemPosition);

                        final EditText edittext = new EditText(ObjectEditorActivity.this);
                        edittext.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the keyboard up for the dialog's field; each dialog button
                        // toggles it again to put it away.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        if (!isFinishing()) {
                            new AlertDialog.Builder(ObjectEditorActivity.this)
                                    .setTitle(R.string.add_group_title)
                                    .setView(edittext)
                                    .setPositiveButton(android.R.string.ok,
                                            (dialogInterface, ii) -> {
                                                String groupName = edittext.getText().toString();
                                                // A typed name that matches a cached group reuses
                                                // that group. Otherwise a NEW_GROUP_ID entry carries
                                                // the name until confirmCreate sends it.
                                                GpsHome.ObjGroup group = mCachedData.userData.findGroup(groupName);
                                                if (group == null) {
                                                    group = new GpsHome.ObjGroup(NEW_GROUP_ID, groupName);
                                                }

                                                log.debug("addgroup: group: " + group.id + " " + group.name);

                                                // When the group is not yet in the spinner,
                                                // getGroups rebuilds the list with it included,
                                                // keeping it sorted between the no-group and
                                                // add-group entries. setSelection then fires
                                                // onItemSelected again, which records the new
                                                // position.
                                                int position = mGroupAdapter.getPosition(group);
                                                if (position < 0) {
                                                    mGroupAdapter.clear();
                                                    mGroupAdapter.addAll(getGroups(group));
                                                    mGroupAdapter.notifyDataSetChanged();
                                                    mGroupSpinner.setSelection(mGroupAdapter.getPosition(group));
                                                } else {
                                                    mGroupSpinner.setSelection(position);
                                                }

                                                imm.toggleSoftInputFromWindow(edittext.getWindowToken(), 0, 0);
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            (dialogInterface, ii) -> {
                                                imm.toggleSoftInputFromWindow(edittext.getWindowToken(), 0, 0);
                                                // Restores the earlier pick unless it was the
                                                // add-group entry itself. For example, with five
                                                // entries a previous position of 2 is restored,
                                                // while a previous position of 4 is left alone.
                                                if (prevSelectedItemPosition != mGroupAdapter.getCount() - 1) {
                                                    mGroupSpinner.setSelection(prevSelectedItemPosition);
                                                }
                                            })
                                    .show();
                        }
                    }
                    mGroupSpinnerPrevSelection = i;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mPricingPlanAdapter = new ArrayAdapter<GpsHome.PricingPlan>(this, R.layout.pricing_plan_list_item,
                R.id.pricingPlanName, new ArrayList<>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(R.id.pricingPlanDetails);
                GpsHome.PricingPlan item = getItem(position);
                if (item != null) {
                    // Each row shows the plan's short description rendered from HTML and, when the
                    // plan carries a colour, uses that colour as the row background.
                    tv.setText(TrackerUtils.fromHtml(item.shortDescription));
                    if (item.bgcolor != null) {
                        view.setBackgroundColor(item.bgcolor);
                    }
                }
                return view;
            }
        };
        mPricingPlanList = pagesView.findViewById(R.id.pricingPlansListView);
        mPricingPlanList.setAdapter(mPricingPlanAdapter);
        mPricingPlanList.setOnItemClickListener((adapterView, view, position, l) -> {
            // A tap records the choice and opens its full description; the Choose button on the
            // details page continues from there.
            mChosenPricingPlan = mPricingPlanAdapter.getItem(position);
            if (mChosenPricingPlan != null) {
                mPricingPlanDetails.setText(TrackerUtils.fromHtml(mChosenPricingPlan.fullDescription));
            }
            mViewPager.setCurrentItem(ObjectEditorPagerAdapter.PAGE_PRICING_PLAN_DETAILS);
        });

        mPricingPlanDetails = pagesView.findViewById(R.id.pricingPlanDetails);

        mPricingPlanSkip = pagesView.findViewById(R.id.pricingPlanSkip);
        // Hidden in plan-only mode, where the flow exists only to pick a plan.
        mPricingPlanSkip.setVisibility(mEditMode.equals("edit_pricing_plan") ? View.GONE : View.VISIBLE);

        mCurrentPricingPlan = pagesView.findViewById(R.id.currentPricingPlan);
        mCurrentPricingPlanValidUntil = pagesView.findViewById(R.id.currentPricingPlanValidUntil);
        mNewPricingPlan = pagesView.findViewById(R.id.newPricingPlan);
        mSwitchAfter = pagesView.findViewById(R.id.switchAfter);
        mSwitchNow = pagesView.findViewById(R.id.switchNow);

        mConfirmObjectIcon = pagesView.findViewById(R.id.confirmObjectIcon);
        mConfirmObjectName = pagesView.findViewById(R.id.confirmObjectName);
        mConfirmImei = pagesView.findViewById(R.id.confirmObjectImei);
        mConfirmGroup = pagesView.findViewById(R.id.confirmObjectGroup);
        mConfirmPricingPlan = pagesView.findViewById(R.id.confirmObjectPricingPlan);
        mConfirmTz = pagesView.findViewById(R.id.confirmObjectTimezone);

        mConfirmCreate = pagesView.findViewById(R.id.confirmCreate);

        // New objects get a "create" label and edits get a "save" label; both run confirmCreate.
        mConfirmCreate.setText(
                getString(mEditMode.equals("add") ? R.string.object_editor_create : R.string.object_editor_save));

        // Runs last because it sets text and selections on every widget found above.
        prefillDetails();
    }

    ArrayList<GpsHome.ObjGroup> getGroups() {
        return getGroups(null);
    }

    /**
     * Builds the spinner's group list from the cached groups plus an optional extra, sorted by
     * name ignoring case. The no-group entry goes first and the add-group entry last, a layout the
     * group listener relies on. Example: groups "beta" and "Alpha" give [no group, Alpha, beta,
     * add group].
     */
    ArrayList<GpsHome.ObjGroup> getGroups(GpsHome.ObjGroup newGroup) {
        ArrayList<GpsHome.ObjGroup> groupList = new ArrayList<>(mCachedData.userData.groups.values());
        if (newGroup != null) {
            groupList.add(newGroup);
        }
        Collections.sort(groupList, (o1, o2) -> String.CASE_INSENSITIVE_ORDER.compare(o1.name, o2.name));
        groupList.add(0, new GpsHome.ObjGroup(NO_GROUP_ID, getString(R.string.object_details_no_group)));
        groupList.add(new GpsHome.ObjGroup(ADD_GROUP_ID, getString(R.string.add_group)));
        log.debug("getGroups(): " + groupList);
        return groupList;
    }

    ArrayList<GpsHome.TrackerModel> getTrackerModels() {
        // Sorts models by their order field, ascending. Collections.sort is stable, so models with
        // equal order keep the cache map's iteration order.
        ArrayList<GpsHome.TrackerModel> list = new ArrayList<>(mCachedData.userData.trackerModels.values());
        Collections.sort(list, (o1, o2) -> {
            if (o1.order < o2.order) {
                return -1;
            } else if (o1.order == o2.order) {
                return 0;
            } else {
                return 1;
            }
        });
        return list;
    }

    ArrayList<GpsHome.TimeZone> getTimeZones() {
        // Same ascending sort on the order field as getTrackerModels, applied to the cached time
        // zones.
        ArrayList<GpsHome.TimeZone> list = new ArrayList<>(mCachedData.userData.timeZones.values());
        Collections.sort(list, (o1, o2) -> {
            if (o1.order < o2.order) {
                return -1;
            } else if (o1.order == o2.order) {
                return 0;
            } else {
                return 1;
            }
        });
        return list;
    }

    ArrayList<GpsHome.PricingPlan> getPricingPlans() {
        // Same ascending sort on the order field, applied to the plans held in the cached user
        // objects, not to the plans returned by IMEI verification.
        ArrayList<GpsHome.PricingPlan> list = new ArrayList<>(mCachedData.userObjects.pricingPlans.values());
        Collections.sort(list, (o1, o2) -> {
            if (o1.order < o2.order) {
                return -1;
            } else if (o1.order == o2.order) {
                return 0;
            } else {
                return 1;
            }
        });
        return list;
    }

    /**
     * Reloads every adapter from mCachedData. For an existing object it then selects the object's
     * icon, model, group, time zone and current plan by building key objects from its ids and
     * letting each adapter find the equal item. For a new object only the plan list is scrolled to
     * the top.
     */
    void prefillDetails() {
        mObjectIconAdapter.clear();
        mObjectIconAdapter.addAll(mCachedData.userData.icons);
        mObjectIconAdapter.notifyDataSetChanged();

        mTrackerAdapter.clear();
        mTrackerAdapter.addAll(getTrackerModels());
        mTrackerAdapter.notifyDataSetChanged();
        // Default selection: the position of a TrackerModel built with no arguments, as matched by
        // the adapter; an existing object overrides it below.
        mTrackerSpinner.setSelection(mTrackerAdapter.getPosition(new GpsHome.TrackerModel()));

        mGroupAdapter.clear();
        mGroupAdapter.addAll(getGroups());
        mGroupAdapter.notifyDataSetChanged();

        mTzAdapter.clear();
        mTzAdapter.addAll(getTimeZones());
        mTzAdapter.notifyDataSetChanged();

        mPricingPlanAdapter.clear();
        mPricingPlanAdapter.addAll(getPricingPlans());
        mPricingPlanAdapter.notifyDataSetChanged();

        GpsHome.UserObj object = mCachedData.userObjects.objects.get(mObjectId);
        log.debug("prefillDetails(): object id " + mObjectId + ": " + object);

        if (object != null) {
            mObjectIcon.setSelection(mObjectIconAdapter.getPosition(object.icon));
            mConfirmObjectIcon.setImageResource(object.getIconResourceId(this));
            mObjectName.setText(object.name);
            mImei.setText(object.imei);
            mTrackerSpinner.setSelection(mTrackerAdapter.getPosition(new GpsHome.TrackerModel(object.modelId)));
            mGroupSpinner.setSelection(mGroupAdapter.getPosition(new GpsHome.ObjGroup(object.groupId)));
            mTzSpinner.setSelection(mTzAdapter.getPosition(new GpsHome.TimeZone(object.tz)));
            // Scrolls the plan list to the current plan without setting mChosenPricingPlan, so a
            // plan still counts as chosen only after a tap.
            mPricingPlanList.setSelection(mPricingPlanAdapter.getPosition(new GpsHome.PricingPlan(object.currentPricingPlanId)));
            mCurrentPricingPlan.setText(object.currentPricingPlan);
            // A missing end date shows as "-", and the same text is inserted into the switch-after
            // option's label.
            String validUntil = object.currentPricingPlanValidUntil != null ?
                    TrackerUtils.formatDate(object.currentPricingPlanValidUntil.getTime()) : "-";
            mCurrentPricingPlanValidUntil.setText(validUntil);
            mSwitchAfter.setText(String.format(getString(R.string.after_date_automatically), validUntil));
        } else {
            mPricingPlanList.setSelection(0);
        }
    }

    /**
     * Copies the current choices onto the confirm page. Spinners with no selection leave their
     * previous confirm text unchanged, while a missing plan shows the no-plan string.
     */
    void updateConfirmDetails() {
        if (mObjectIcon.getSelectedItem() != null) {
            mConfirmObjectIcon.setImageResource(
                    GpsHome.UserData.getIconResourceId(this, (Long) mObjectIcon.getSelectedItem()));
        }
        mConfirmObjectName.setText(mObjectName.getText());
        // Uses the formatted IMEI line, replacing the raw text the IMEI watcher wrote there.
        mConfirmImei.setText(String.format(getString(R.string.object_details_imei), mImei.getText()));
        if (mGroupSpinner.getSelectedItem() != null) {
            mConfirmGroup.setText(String.format(getString(R.string.object_details_group), mGroupSpinner.getSelectedItem()));
        }
        mConfirmPricingPlan.setText(mChosenPricingPlan != null ? mChosenPricingPlan.name : getString(R.string.no_pricing_plan));
        if (mTzSpinner.getSelectedItem() != null) {
            mConfirmTz.setText(((GpsHome.TimeZone) mTzSpinner.getSelectedItem()).name);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log.debug("onOptionsItemSelected(): " + item + " " + item.getItemId());
        // The close action from the register menu ends the wizard without saving anything.
        if (item.getItemId() == R.id.action_close) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
