/*
 * Launcher screen that sets up the action bar with icon and title, shows the welcome layout and
 * resets "dont_show_debug_mode_alert" to false each time it is created. Menu items and the two
 * public launch methods open the tracker, monitoring and settings screens or the readme and about
 * dialogs. mPrefs is set in onCreate and passed on to the readme and about helpers.
 */
package com.wellaria.trackerpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelcomeActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final Logger log = LoggerFactory.getLogger(WelcomeActivity.class);

	private SharedPreferences mPrefs;

	@Override
   	protected void onCreate(Bundle savedInstanceState)
   	{
       	super.onCreate(savedInstanceState);
		log.debug("onCreate()");
		// requestFeature has to come before setContentView, which Android otherwise rejects with
		// an exception.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		// Assumes the theme supplies a support action bar; a null here fails on the next line.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setTitle(getResources().getString(R.string.app_name));

   		setContentView(R.layout.welcome);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("dont_show_debug_mode_alert", false);
		editor.apply();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		log.debug("onResume()");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater;

		inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
       	return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.action_tracker:
				intent = new Intent(this, MainActivity.class);
				// NO_HISTORY drops the started screen from the back stack once it is left;
				// REORDER_TO_FRONT brings an existing instance forward instead of creating
				// another.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;

			case R.id.action_monitoring:
				intent = new Intent(this, MonitoringActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;

			case R.id.action_readme:

				TrackerUtils.showReadme(this, mPrefs);
				break;

			case R.id.action_about:
				TrackerUtils.showAbout(this, mPrefs);
				break;

			case R.id.action_settings:
				// Opened without flags; a language change there restarts this activity in a fresh,
				// cleared task.
				intent = new Intent(this, TrackerPreferenceActivity.class);
				startActivity(intent);
				break;
		}

       	// The super result is returned for every item, handled ones included.
       	return super.onOptionsItemSelected(item);
	}

	public void launchMonitoring(View v)
	{
		Intent intent;

		// Unlike the menu path, no NO_HISTORY flag is set, so this screen stays in the back stack.
		intent = new Intent(this, MonitoringActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	public void launchTracker(View v)
	{
		Intent intent;

		intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
