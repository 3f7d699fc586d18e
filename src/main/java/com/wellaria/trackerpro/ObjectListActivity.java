/*
 * Shows the signed-in user's tracked objects, filtered by a group spinner and a search query, next
 * to a navigation drawer of stored accounts plus account and object actions. onCreate builds the
 * object and group adapters from GpsHome's cached data and starts one background grid refresh.
 * onResume creates a Timer that repeats that refresh and builds the failure dialog; onPause and
 * onDestroy cancel the Timer. Successful refreshes, search edits, group selections and account
 * switches all call updateObjects, which re-reads the cache and refills both adapters through
 * filterObjects and getGroups. A NotLoggedIn failure during a refresh calls login(), which retries
 * with the last used stored account or hands off to LoginActivity.
 */
package com.wellaria.trackerpro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectListActivity extends BaseActivity {

	private static final Logger log = LoggerFactory.getLogger(ObjectListActivity.class);

	/**
	 * Id of the synthetic "all groups" spinner entry built in getGroups; getSelectedGroupName
	 * treats it as no group filter.
	 */
	static final long ALL_GROUP_ID = -200000000L;

	private ActionBar mActionBar;

	private TelephonyManager mTelephonyManager;

	private SharedPreferences mPrefs;

	private DrawerLayout mDrawerLayout;

	private NavigationView mDrawerView;

	private ListView mDrawerList;

	private ArrayAdapter<String> mDrawerItemsAdapter;

	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Stays null until onCreateOptionsMenu runs; while it is null, getSelectedGroupName returns ""
	 * and filterObjects applies no group filter.
	 */
	private Spinner mGroupSpinner = null;

	/**
	 * Set on every search submit or text change; an empty query lets every name through
	 * filterObjects.
	 */
	private String mSearchQuery = "";

	private Timer mUpdateTimer;

	/**
	 * Rebuilt in each onResume. onPostExecute shows it when a refresh returns no grid and cancels
	 * it on success; its positive button starts another refresh.
	 */
	private AlertDialog mUpdateAlertDialog;

	private Toast mUpdateToast;

	/**
	 * Snapshot from GpsHome.getCachedData, replaced on each updateObjects; object rows look up
	 * their grid entry in it.
	 */
	private GpsHome.CachedData mCachedData;

	private ArrayAdapter<GpsHome.UserObj> mObjectsAdapter;

	private ListView mObjectsListView;

	private ArrayAdapter<GpsHome.ObjGroup> mGroupAdapter;


	/**
	 * Helper routine constructing navigation drawer item list
	 * 
	 * @return list of navigation drawer items
	 */
	private ArrayList<String> drawerItemList() {
		// The sorted accounts are followed by exactly six fixed entries, and the drawer click
		// listener finds those by counting back from the end. With two accounts the count is 8:
		// positions 0–1 are accounts, 2 add account, 3 create account, 4 remove account, 5 the
		// blank separator, 6 add object, 7 manage objects. Adding or reordering entries here must
		// be matched in the listener.
		ArrayList<String> items = new ArrayList<String>(StoredCredentials.accounts(mPrefs));
		Collections.sort(items, String.CASE_INSENSITIVE_ORDER);
		items.add(getString(R.string.login_add_account));
		items.add(getString(R.string.login_create_account));
		items.add(getString(R.string.login_remove_account));
		items.add("");
		items.add(getString(R.string.drawer_add_object));
		items.add(getString(R.string.drawer_manage_objects));
		return items;
	}


	@Override
	@SuppressLint("StaticFieldLeak") 
	protected void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate(): savedInstanceState: "+savedInstanceState);

		super.onCreate(savedInstanceState);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		TrackerUtils.configureLogback(this, TrackerUtils.getImei(mPrefs,mTelephonyManager), mPrefs.getBoolean("log_enabled", false));

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		mActionBar = getSupportActionBar();

		setContentView(R.layout.object_list);

		mUpdateTimer = new Timer();

		mDrawerLayout = findViewById(R.id.drawerLayout);
		mDrawerView = findViewById(R.id.navigation);
		mDrawerList = findViewById(R.id.navigationList);

		ArrayList<String> drawerItems = drawerItemList();

		mDrawerItemsAdapter = new ArrayAdapter<String>(this, R.layout.accounts_list_item, drawerItems) {
			// Highligh current account in navigation drawer
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				// Only the row whose text equals the current username gets the blue background;
				// fixed entries and the separator never match a normal username.
				view.setBackgroundResource(GpsHome.getCurrentUsername().equals(mDrawerItemsAdapter.getItem(position)) ? android.R.color.holo_blue_light : android.R.color.background_light);

				return view;
			}
		};

		mDrawerList.setAdapter(mDrawerItemsAdapter);

		mDrawerList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {

			// Clearing the current credentials before the prompt means the new account's
			// credentials come from the prompt. On success the account is stored and marked last
			// used, and the drawer list is rebuilt so it appears in sorted order before the
			// objects reload.
			if (position == (parent.getCount() - 6)) {
				// add account
				GpsHome.updateCredentials("", "");

				GpsHome.showLoginPrompt(this,
				// on successful login 
				() -> {
						StoredCredentials.add(GpsHome.getCurrentUsername(), GpsHome.getCurrentPassword(), mPrefs);
						StoredCredentials.updateLastUsedAccount(GpsHome.getCurrentUsername(), mPrefs);

						mDrawerItemsAdapter.clear();
						mDrawerItemsAdapter.addAll(drawerItemList());
						mDrawerItemsAdapter.notifyDataSetChanged();

						updateObjects();
					});
			}
			else if (position == (parent.getCount() - 5)) {
				// Register new account
				Intent intent = new Intent(this, RegisterActivity.class);

				// NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this
				// list; finish() ends this instance as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
			else if (position == (parent.getCount() - 4)) {
				// remove account
				final String accountToRemove = GpsHome.getCurrentUsername();

				// confirmation alert dialog
				AlertDialog.Builder loginDialog = new AlertDialog.Builder(this)
					.setMessage(String.format(getString(R.string.login_remove_account_confirmation_text), 
								  accountToRemove))
					.setTitle(R.string.login_remove_account_confirmation_title)
					.setPositiveButton(android.R.string.ok,
					(dialog, which) -> {
							// The stored entry and the live credentials are cleared before the
							// logout call. Only a successful logout leads to LoginActivity.
							StoredCredentials.remove(accountToRemove, mPrefs);

							GpsHome.updateCredentials("", "");

							// invoke asynchronous logout 
							GpsHome.asyncLogout(this, 
								// on successful logout
								() -> {
									// switch to login activity
									Intent intent = new Intent(this, LoginActivity.class);

									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(intent);
									finish();
								});
						})
					.setNegativeButton(android.R.string.cancel, (dialog, which) -> {});
				loginDialog.show();

			}
			// separator line
			else if (position == (parent.getCount() - 3)) 
				;
			else if (position == (parent.getCount() - 2)) {
				// add object
				Intent intent = new Intent(this, ObjectEditorActivity.class);

				intent.putExtra("edit_mode", "add");
				startActivity(intent);
			}
			else if (position == (parent.getCount() - 1))
				;
			else {
				// change account
				final String selectedAccount = mDrawerItemsAdapter.getItem(position);
				// Choosing the account already in use does nothing. Otherwise the stored password
				// is loaded and a login is attempted. On success the account becomes last used,
				// and the drawer redraws so the highlight moves before the objects reload.
				if (selectedAccount != null && !selectedAccount.equals(GpsHome.getCurrentUsername())) {
					GpsHome.updateCredentials(selectedAccount, StoredCredentials.getPassword(selectedAccount, mPrefs));

					// start asynchronous login and proceed if successful
					GpsHome.asyncLogin(this, 
					      // "On success" callback
				          () -> {
							StoredCredentials.updateLastUsedAccount(selectedAccount, mPrefs);

							mDrawerItemsAdapter.notifyDataSetChanged();

							updateObjects();
						});
				}
			}

			// Runs after every branch, including the separator and entries that have already
			// started another activity or finished this one.
			mDrawerLayout.closeDrawer(mDrawerView);
		});

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				log.debug("onDrawerClosed");
				super.onDrawerClosed(view);
			}


			public void onDrawerOpened(View drawerView) {
				log.debug("onDrawerOpened");
				super.onDrawerOpened(drawerView);
			}
		};

		// Registering the toggle as the drawer listener keeps the action bar's home indicator in
		// step with the drawer opening and closing.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);

		mActionBar.setDisplayShowTitleEnabled(false);

		mCachedData = GpsHome.getCachedData();

		// Initialize objects list adapter and attach it to objects list view
		mObjectsAdapter = new ArrayAdapter<GpsHome.UserObj>(this, R.layout.object_list_item, R.id.objectsListItemText, filterObjects(mCachedData.userObjects.objects.values())) {
			// highlight odd/even rows
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				// Rows alternate by position parity: row 0 uses the even colour, row 1 the odd
				// colour, and so on.
				view.setBackgroundResource(position % 2 == 1 ? R.color.messagesListItemBgOdd : R.color.messagesListItemBgEven);

				ImageView icon = view.findViewById(R.id.objectsListItemIcon);

				ImageView locationImage = view.findViewById(R.id.objectsListItemLocation);

				TextView status = view.findViewById(R.id.objectsListItemStatus);

				GpsHome.UserObj uobj = this.getItem(position);
				if (uobj != null) {
					// A recycled row starts from the layout's defaults. An icon value of 0 leaves the
					// layout default in place. Status text and the location image are set only when
					// the grid has an entry for this object id.
					icon.setImageResource(R.drawable.object_icon_1);
					status.setText("");
					locationImage.setImageDrawable(null);
					if (uobj.icon != 0)
						icon.setImageResource(uobj.getIconResourceId(ObjectListActivity.this));

					// Grid entries are keyed by object id; an object with no grid entry keeps the
					// empty status and no location image.
					GpsHome.GridObj grid = mCachedData.grid.objects.get(uobj.id);

					if (grid != null) {
						if (grid.mapiconstatetext != null)
							status.setText(grid.mapiconstatetext);

						if (grid.mapiconstate != 0)
							locationImage.setImageResource(grid.mapiconstate);
					}
				}

				return view;
			}
		};

		mObjectsListView = findViewById(R.id.objectsListView);

		// fill in rows
		mObjectsListView.setAdapter(mObjectsAdapter);

		// Show details for objects being clicked
		mObjectsListView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
				Intent intent = new Intent(this, ObjectDetailsActivity.class);

				// position indexes the filtered adapter contents, so the id comes from the row as
				// shown, not from the full object map.
				intent.putExtra("object_id", mObjectsAdapter.getItem(position).id);
				startActivity(intent);
			});

		// initialize groups list
		mGroupAdapter = new ArrayAdapter<GpsHome.ObjGroup>(this, android.R.layout.simple_spinner_item, getGroups());

		mGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mUpdateTimer.cancel();
		mUpdateTimer = new Timer();

		// One toast is created here and reused: each refresh shows it in onPreExecute and cancels
		// it in onPostExecute.
		mUpdateToast = Toast.makeText(this, R.string.toast_updating_objects, Toast.LENGTH_LONG);

		// First refresh, started at creation; it does nothing unless GpsHome reports a logged-in
		// session.
		asyncUpdateObjects();
	}

	/**
	 * Get groups of objects
	 *
	 * @return groups
	 */
	ArrayList<GpsHome.ObjGroup> getGroups() {
		ArrayList<GpsHome.ObjGroup> groups = new ArrayList<GpsHome.ObjGroup>(mCachedData.userData.groups.values());
		// The "all groups" entry goes first, where the spinner starts, and is marked with
		// ALL_GROUP_ID, so it cannot collide with the real group ids.
		groups.add(0, new GpsHome.ObjGroup(ALL_GROUP_ID, getString(R.string.all_groups)));

		log.debug("getGroups(): "+groups);
		return groups;
	}

	/**
	 * Get selected group name
	 *
	 * @return selected group name (or empty string when selecting all groups)
	 */
	String getSelectedGroupName() {
		// Returns a name only when the spinner exists, something past position 0 is selected and
		// that entry is not the ALL_GROUP_ID marker; every other case means "all groups".
		// filterObjects then matches objects by group name, not by id.
		if (mGroupSpinner != null && mGroupSpinner.getSelectedItemPosition() > 0 && ((GpsHome.ObjGroup) mGroupSpinner.getSelectedItem()).id != ALL_GROUP_ID)
			return ((GpsHome.ObjGroup) mGroupSpinner.getSelectedItem()).name;
		else
			return "";
	}

	/**
	 * Filter object collection using current group and search query
	 *
	 * @return objects filtered by current group and search query
	 */
	public ArrayList<GpsHome.UserObj> filterObjects(Collection<GpsHome.UserObj> objects) {
		ArrayList<GpsHome.UserObj> list = new ArrayList<GpsHome.UserObj>();

		String selectedGroup = getSelectedGroupName();

		for (GpsHome.UserObj obj : objects) {
			// The group must match exactly. The search is a case-insensitive substring test on the
			// object name, so the query "van" keeps an object named "Delivery Van 2".
			if ((selectedGroup.isEmpty() || selectedGroup.equals(obj.groupName)) 
			&& (mSearchQuery.isEmpty() || obj.name.toLowerCase().contains(mSearchQuery.toLowerCase()))) {
				list.add(obj);
			}
		}
		log.debug("filterObjects(): filtered "+objects.size()+" objects to "+list.size());
		return list;
	}

	/**
	 * Fetch up to date objects list and update objects list view
	 */
	public void updateObjects() {
		log.debug("updateObjects()");

		// Both adapters are refilled from a fresh cache snapshot, so the list reflects whatever
		// the last grid update or login stored, narrowed by the current group and query.
		mCachedData = GpsHome.getCachedData();

		mObjectsAdapter.clear();
		mObjectsAdapter.addAll(filterObjects(mCachedData.userObjects.objects.values()));
		mObjectsAdapter.notifyDataSetChanged();

		mGroupAdapter.clear();
		mGroupAdapter.addAll(getGroups());
		mGroupAdapter.notifyDataSetChanged();

	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		log.debug("onSaveInstanceState()");
		mPrefs.edit().apply();
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Called after state restoration so the toggle's indicator matches whether the drawer is
		// open or closed.
		mDrawerToggle.syncState();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle must receive configuration changes to keep its indicator in the right state.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.object_list, menu);

		// Both submit and each text change refilter at once. Returning false leaves the
		// SearchView's default handling in place.
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{
			@Override
			public boolean onQueryTextSubmit(String query) {
				mSearchQuery = query;
				updateObjects();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String query) {
				mSearchQuery = query;
				updateObjects();
				return false;
			}
		});

		searchView.setOnSearchClickListener((View view) -> updateObjects());

		// The group filter takes effect only from here, once the spinner exists. Both a selection
		// and "nothing selected" refilter the list.
		mGroupSpinner = (Spinner) MenuItemCompat.getActionView(menu.findItem(R.id.action_group));
		mGroupSpinner.setAdapter(mGroupAdapter);
		mGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateObjects();
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateObjects();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		log.debug("onOptionsItemSelected(): "+item+" "+item.getItemId());

		// The drawer toggle handles the home button first; when it consumes the item, none of the
		// menu actions below run.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			log.debug("onOptionsItemSelected(): drawer toggle");
			return true;
		}

		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(this, TrackerPreferenceActivity.class));
				break;
			case R.id.action_about:
				TrackerUtils.showAbout(this, mPrefs);
				break;
			case R.id.action_readme:
				TrackerUtils.showReadme(this, mPrefs);
				break;
			case R.id.action_tracker: {
				Intent intent = new Intent(this, MainActivity.class);

				// REORDER_TO_FRONT brings an existing MainActivity instance in this task forward
				// instead of stacking a new one; this list then finishes.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
			break;
			case R.id.action_monitoring: {
				// Finishing simply returns to whatever activity lies beneath this one.
				finish();
			}
			break;
			case R.id.action_add_object: {
				Intent intent = new Intent(this, ObjectEditorActivity.class);

				intent.putExtra("edit_mode", "add");
				startActivity(intent);
			}
			break;
		}

		// Every item, handled or not, also goes to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asynchronously update grid and update UI once it's done (on success)
	 */
	@SuppressLint("StaticFieldLeak") 
	private void asyncUpdateObjects() {
		// Without a logged-in session no task starts, so no toast, dialog or list update follows.
		log.debug("asyncUpdateObjects(): isLoggedIn: "+GpsHome.isLoggedIn());
		if (GpsHome.isLoggedIn()) {
			(new AsyncTask<Void, Void, GpsHome.Grid>() 
			{
				@Override
				protected void onPreExecute() {
					// The toast is skipped when the activity is already finishing.
					if (!isFinishing())
						mUpdateToast.show();
				}


				@Override
				protected GpsHome.Grid doInBackground(Void... v) {

					try {

						// Any of the four caught failures falls through to return null, which
						// onPostExecute treats as a failed refresh. NotLoggedIn additionally calls
						// login().
						return GpsHome.updateGrid();

					} 
					catch (GpsHome.MalformedXml e) {
						e.printStackTrace();
					} 
					catch (GpsHome.NotLoggedIn e) {
						e.printStackTrace();
						login(); // Force log in if not logged in
					} 
					catch (GpsHome.NetworkOrServerFailure e) {
						e.printStackTrace();
					} 
					catch (GpsHome.InternalFailure e) {
						e.printStackTrace();
					}

					return null;
				}


				@Override
				protected void onPostExecute(GpsHome.Grid result) {
					// On success the list is rebuilt from GpsHome's cache rather than from the
					// returned grid. On failure the retry dialog from onResume is shown.
					if (!isFinishing()) {
						mUpdateToast.cancel();
						if (result != null) {
							mUpdateAlertDialog.cancel();
							updateObjects();
						} 
						else {
							mUpdateAlertDialog.show();
						}
					}
				}
			}).execute();
		}
	}


	/**
	 * Log in with the last used stored account, or switch to the login activity
	 */
	@SuppressLint("StaticFieldLeak") 
	public void login() {
		// Does nothing when already logged in. When the last used account has stored credentials
		// that pass isValidCredential, those are tried; a failed login records that account as
		// last used and opens LoginActivity. Without valid stored credentials it goes straight to
		// LoginActivity, which clears the task.
		if (!GpsHome.isLoggedIn()) {
			String username = StoredCredentials.getLastUsedAccount(mPrefs);
			String password = StoredCredentials.getPassword(username, mPrefs);
			log.debug("login(): username: "+username);
			if (StoredCredentials.isValidCredential(username, password)) {
				GpsHome.updateCredentials(username, password);

				GpsHome.asyncLogin(this,
					// "On success" callback
					() -> updateObjects(),
					// "On failure" callback
					result -> {
						StoredCredentials.updateLastUsedAccount(username, mPrefs);

						Intent intent = new Intent(this, LoginActivity.class);

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					});

			}
			else {
				Intent intent = new Intent(this, LoginActivity.class);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		}
	}


	@Override
	public void onResume() {
		log.debug("onResume()");

		super.onResume();

		// A cancelled java.util.Timer cannot be scheduled again, and onPause cancels it, so each
		// resume needs a fresh Timer; the one from onCreate is cancelled first.
		mUpdateTimer.cancel();
		mUpdateTimer = new Timer();

		// Rebuilt on each resume; its retry button restarts the same background refresh the timer
		// runs.
		mUpdateAlertDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.failed_to_update_objects_title)
			.setPositiveButton(R.string.failed_to_update_data_repeat, (dialog, which) -> {
				asyncUpdateObjects();
			})
			.setNegativeButton(android.R.string.cancel, (dialog, which) -> {})
			.create();

		// The first refresh runs 15 s after resume and then every 30 s, at 15, 45, 75 s and so on,
		// until onPause cancels the timer. Each one starts on the UI thread, as AsyncTask requires.
		mUpdateTimer.scheduleAtFixedRate(new TimerTask() {@SuppressLint("StaticFieldLeak") @Override public void run() {runOnUiThread(() -> asyncUpdateObjects());}}, 15000L, 30000L);

		// Refreshes from the cache at once, without waiting 15 s for the first timed network
		// update.
		updateObjects();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only login results are handled. The list is refreshed on RESULT_OK whatever the
		// loginResult extra says, since that flag is only logged.
		if (requestCode == LoginActivity.REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK) {
				boolean status = data.getBooleanExtra("loginResult", false);
				log.debug("LoginActivity result: "+status);
				updateObjects();
			} 
			else if (resultCode == Activity.RESULT_CANCELED) {
				log.debug("LoginActivity was cancelled");
			}
		}
	}


	@Override
	protected void onPause() {
		// Stops further periodic refreshes while the activity is not in the foreground; onResume
		// creates a new Timer.
		mUpdateTimer.cancel();
		super.onPause();
	}


	@Override
	public void onDestroy() {
		// Cancelling a Timer that onPause has already cancelled has no further effect, so this
		// call is harmless in the normal lifecycle.
		mUpdateTimer.cancel();
		super.onDestroy();
	}

}
