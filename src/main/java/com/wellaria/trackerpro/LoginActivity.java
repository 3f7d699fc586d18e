/*
 * Shows the login screen as a two-page ViewPager: a start page, and a page listing stored
 * accounts. Both pages live in one inflated layout, and the pager adapter moves each page view
 * between that layout and the pager. Tapping a stored account logs in directly when its saved
 * credentials pass StoredCredentials.isValidCredential; otherwise a login prompt opens. Both
 * routes end in onLoginSuccess, which saves the account and starts MonitoringActivity as a fresh
 * task. onResume picks the page and reloads the list from preferences each time the screen
 * returns.
 */
package com.wellaria.trackerpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginActivity extends BaseActivity {
    private static final Logger log = LoggerFactory.getLogger(LoginActivity.class);

    ActionBar mActionBar;

    private SharedPreferences mPrefs;
    private TelephonyManager mTelephonyManager;

    private ViewPager mViewPager;
    private View mPagesView;
    private LoginPagerAdapter mLoginPagerAdapter;
    private ListView mAccounts;
    private ArrayAdapter<String> mAccountsAdapter;

    static final int REQUEST_LOGIN = 1;

    /**
     * Builds a new list of the stored account names sorted case-insensitively, so [bob, Alice]
     * becomes [Alice, bob]; the adapter is filled from it on creation and on each resume.
     */
    private ArrayList<String> accountListItems() {
        ArrayList<String> items = new ArrayList<>(StoredCredentials.accounts(mPrefs));
        log.debug("accountListItems(): " + items);
        Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate()");

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Logging is configured from the log_enabled preference, off when unset, before the rest
        // of the setup.
        TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs, mTelephonyManager), mPrefs.getBoolean("log_enabled", false));

        GpsHome.setAppVersion(TrackerUtils.getVersionName(this));
        // requestWindowFeature has to be called before setContentView below, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        mActionBar = getSupportActionBar();

        setContentView(R.layout.login_pager);
        // The pages are inflated with no parent; instantiateItem later takes each page out of this
        // view by id and gives it to the pager.
        mPagesView = LayoutInflater.from(this).inflate(R.layout.login, null);

        mViewPager = findViewById(R.id.viewPager);
        // A limit of 10 is more than the two pages, so neither page falls outside the range the
        // pager keeps.
        mViewPager.setOffscreenPageLimit(10);

        mLoginPagerAdapter = new LoginPagerAdapter();
        mViewPager.setAdapter(mLoginPagerAdapter);
        // The listener only updates the action bar title when the user swipes between pages.
        mViewPager.addOnPageChangeListener(mLoginPagerAdapter.getPageChangeListener());

        log.info("onCreate(): importing legacy accounts; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
        // Legacy accounts are imported before the account count is checked, so imported accounts
        // count when the page is chosen.
        StoredCredentials.importLegacyAccounts(mPrefs);
        log.info("onCreate(): StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));

        // With no stored accounts the start page and its title are shown, and with at least one
        // the accounts page; onResume repeats this choice.
        boolean anyAccounts = !StoredCredentials.accounts(mPrefs).isEmpty();
        mActionBar.setTitle(!anyAccounts ? R.string.login_start_header : R.string.login_accounts_header);
        mViewPager.setCurrentItem(!anyAccounts ? LoginPagerAdapter.PAGE_START : LoginPagerAdapter.PAGE_ACCOUNTS);

        TextView restorePasswordLink = mPagesView.findViewById(R.id.startRestorePasswordLink);
        restorePasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        restorePasswordLink.setText(TrackerUtils.fromHtml(getString(R.string.restore_password_link)));

        mAccounts = mPagesView.findViewById(R.id.accountsListView);
        mAccountsAdapter = new ArrayAdapter<>(this,
                R.layout.accounts_list_item, accountListItems());
        mAccounts.setAdapter(mAccountsAdapter);

        // The adapter's current list is read by position, so it has to match what is on screen;
        // onResume rebuilds it.
        mAccounts.setOnItemClickListener((parent, view, position, id) -> {
            log.debug("accounts setOnItemClickListener pos " + position + " id " + id);
            final String username = mAccountsAdapter.getItem(position);
            final String password = StoredCredentials.getPassword(username, mPrefs);
            log.debug("username " + username);
            // Credentials that pass the check log in without a prompt; otherwise the prompt opens
            // for that username, and its success also leads to onLoginSuccess.
            if (StoredCredentials.isValidCredential(username, password)) {
                performLogin(username, password);
            } else {
                GpsHome.showLoginPrompt(this, username, this::onLoginSuccess);
            }
        });

        TextView accountsRestorePasswordLink = mPagesView.findViewById(R.id.accountsRestorePasswordLink);
        accountsRestorePasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        accountsRestorePasswordLink.setText(TrackerUtils.fromHtml(getString(R.string.restore_password_link)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:
                TrackerUtils.showAbout(this, mPrefs);
                break;
            case R.id.action_readme:
                TrackerUtils.showReadme(this, mPrefs);
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, TrackerPreferenceActivity.class));
                break;
            case R.id.action_tracker:
                Intent intent = new Intent(this, MainActivity.class);
                // NO_HISTORY keeps MainActivity off the back stack once it is left, and
                // REORDER_TO_FRONT brings an existing instance forward instead of creating
                // another.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
        }

        // Every item, handled or not, still goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume()");

        // The page, title and list are refreshed here as well as in onCreate, so accounts added or
        // removed while this screen was hidden appear on return.
        boolean anyAccounts = !StoredCredentials.accounts(mPrefs).isEmpty();
        mActionBar.setTitle(!anyAccounts ? R.string.login_start_header : R.string.login_accounts_header);
        mViewPager.setCurrentItem(!anyAccounts ? LoginPagerAdapter.PAGE_START : LoginPagerAdapter.PAGE_ACCOUNTS);

        mAccountsAdapter.clear();
        mAccountsAdapter.addAll(accountListItems());
        mAccountsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Saves the username and password that GpsHome holds after the login and marks that account as
     * last used. It then starts MonitoringActivity with NEW_TASK and CLEAR_TASK, which clears the
     * existing task so Back does not return here, and finishes this activity.
     */
    void onLoginSuccess() {
        log.info("onLoginSuccess(): StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs) +
                "; adding username " + GpsHome.getCurrentUsername());
        StoredCredentials.add(GpsHome.getCurrentUsername(), GpsHome.getCurrentPassword(), mPrefs);
        StoredCredentials.updateLastUsedAccount(GpsHome.getCurrentUsername(), mPrefs);
        log.info("onLoginSuccess(): starting MonitoringActivity; StoredCredentials.accounts(): " + StoredCredentials.accounts(mPrefs));
        Intent intent = new Intent(this, MonitoringActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void performLogin(String username, String password) {
        log.debug("performLogin(): username: " + username);
        // The credentials go to GpsHome before the async login, which gets onLoginSuccess as its
        // callback.
        GpsHome.updateCredentials(username, password);
        GpsHome.asyncLogin(this, this::onLoginSuccess);
    }

    /**
     * View handler that opens the login prompt with no username given; it ends in onLoginSuccess
     * like the other routes.
     */
    public void signIn(View view) {
        GpsHome.showLoginPrompt(this, this::onLoginSuccess);
    }

    public void register(View view) {
        log.debug("register()");
        startActivity(new Intent(this, RegisterActivity.class));
    }

    /**
     * Pages are not created here. Each position maps through pageIds to a view already inside
     * mPagesView, and instantiateItem and destroyItem move that view into the pager and back, so
     * each view has only one parent at a time.
     */
    private class LoginPagerAdapter extends PagerAdapter {
        /**
         * The positions index pageIds, so these constants must follow the order of that array.
         */
        static final int PAGE_START   = 0;
        static final int PAGE_ACCOUNTS = 1;

        private int[] pageIds = {
                R.id.loginStartPage,
                R.id.loginAccountsPage
        };

        LoginPagerAdapter() {
            super();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log.debug("LoginPagerAdapter.instantiateItem(" + position + ")");
            // A view can have only one parent, so it is removed from mPagesView before it is added
            // to the container.
            final View view = mPagesView.findViewById(pageIds[position]);
            ((ViewGroup) mPagesView).removeView(view);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            log.debug("LoginPagerAdapter.destroyItem(" + position + ")");
            View view = (View) object;
            // Putting the view back into mPagesView lets a later instantiateItem find it again by
            // id.
            container.removeView(view);
            ((ViewGroup) mPagesView).addView(view);
        }

        @Override
        public int getCount() {
            return pageIds.length;
        }

        ViewPager.OnPageChangeListener getPageChangeListener() {
            return new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case PAGE_START:
                            mActionBar.setTitle(getResources().getString(R.string.login_start_header));
                            break;
                        case PAGE_ACCOUNTS:
                            mActionBar.setTitle(getResources().getString(R.string.login_accounts_header));
                            break;
                    }
                }
            };
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so an identity comparison is enough.
            return (view == object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }
}
