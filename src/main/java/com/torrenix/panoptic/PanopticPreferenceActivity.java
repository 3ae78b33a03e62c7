/*
 * Hosts the app preference screen and keeps a binding to DriverRegistryService for the activity's
 * lifetime. onCreate starts the bind and places PrefsFragment in the content area, and the
 * connection callbacks set or clear mService. The fragment fills in the version summary and opens
 * a licenses dialog on click. When the orientation preference changes, it clears all panels
 * through the panel manager.
 */
package com.torrenix.panoptic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import trikita.log.Log;

/** 
 * Preferences Activity.
 *
 */
@SuppressWarnings("unused")
public class PanopticPreferenceActivity extends Activity {

	private static final String tag = "PanopticPreferenceActivity";
	private DriverRegistryService mService = null;
	/**
	 * True only if bindService accepted the bind; onDestroy unbinds only in that case.
	 */
	private boolean mBound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate()");

		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setTitle(getString(R.string.preferences_activity_title));
		
		mBound = bindService(new Intent(this, DriverRegistryService.class),
				mConnection, Context.BIND_AUTO_CREATE);

		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, new PrefsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected");
		// Starts as true so the home branch reports the click as handled, while other items return
		// the superclass result.
		boolean result = true;
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy()");
		// Unbinds whenever the bind was made, also before the service connected or after it
		// disconnected.
		if(mBound) {
			unbindService(mConnection);
			mService = null;
		}
	}

	/**
	 * Prefs Fragment showing the app version and the licenses dialog.
	 * 
	 */
	public static class PrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
			addPreferencesFromResource(R.xml.prefs);
			// If the package lookup fails, the version summary stays as the XML defines it.
			try {
				PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(
						getActivity().getPackageName(), 0);
				findPreference("version_pref").setSummary(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
			Preference lPref = findPreference("licenses_pref");
			lPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// A new dialog is built on each click, and its dismiss button closes only that
					// dialog.
					final Dialog dialog = new Dialog(getActivity());
					dialog.setContentView(R.layout.dlg_licenses);
					dialog.setTitle(getString(R.string.dlg_licenses_title));
					Button dismissBtn = (Button) dialog.findViewById(R.id.btn_dismiss);
					dismissBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					return true;
				}
			});
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The PreferenceFragment default store is these default shared preferences, so edits
			// made on this screen reach onSharedPreferenceChanged.
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Only orientation_pref triggers the panel reset; every other key is ignored.
			if(key.equals("orientation_pref")) {
				Log.d(tag, "onSharedPreferenceChanged: " + key);
				App.getPanelManager().clearAll();
			}
		}
		
	}
	
	
	/**
	 * Initialized with the field, so it already exists when onCreate passes it to bindService.
	 */
	private final ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			Log.d(tag, "Service connected");
			// The binder is cast to the service's LocalBinder to reach the service instance
			// directly.
			DriverRegistryService.LocalBinder binder = (DriverRegistryService.LocalBinder) service;
			mService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(tag, "Service disconnected");
			mService = null;
		}

	};

}
