/*
 * Runs the sign-in gate at startup: when login, session and device are all stored it loads keys,
 * registers the inventory and waits, otherwise it shows the login screen. Sticky bus events drive
 * the next step. InventoryRegistered and ApiServiceReady may arrive in either order, and the
 * mInventoryRegistered flag lets whichever comes second open MainActivity and close this screen.
 * An ApiServiceReady seen without stored credentials triggers a full local logout. DevicesExceeded
 * swaps in the device list screen over the login screen.
 */
package com.torrenix.panoptic;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;

import com.torrenix.panoptic.api.Api;
import com.torrenix.panoptic.api.Device;
import com.torrenix.panoptic.content.IconLoader;
import com.torrenix.panoptic.fragment.DevicesFragment;
import com.torrenix.panoptic.fragment.LoginFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import trikita.log.Log;

public class SignUpActivity extends Activity {

	private static final String tag = "SignUpActivity";

	/**
	 * Set when InventoryRegistered arrives, so a later ApiServiceReady knows registration already
	 * finished and can open MainActivity.
	 */
	private boolean mInventoryRegistered;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate()");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_signup);

		// Sticky registration delivers events posted before this activity existed, such as a
		// service that became ready first.
		EventBus.getDefault().registerSticky(this);

		if (isAuthorized()) {
			Log.d(tag, "authorized user info is stored locally");

			App.getEncryptionManager().loadKeys();
			App.getInventoryManager().register();
		} else {
			Log.d(tag, "user is not authorized. Show sign in screen");

			findViewById(R.id.progress).setVisibility(View.GONE);

			// On recreation the fragment manager restores the login fragment itself, so adding it
			// again would stack a duplicate.
			if (savedInstanceState == null) {
				showLoginFragment();
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy");
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(E.DevicesExceeded e) {
		Log.d(tag, "DevicesExceeded event received");

		showDevicesFragment(e.login, e.session, e.device, e.devices);
		// Removed so a later sticky registration does not show the device list again.
		EventBus.getDefault().removeStickyEvent(e);
	}

	public void onEventMainThread(E.InventoryRegistered e) {
		Log.d(tag, "sticky event InventoryRegistered received");

		EventBus.getDefault().removeStickyEvent(e);
		mInventoryRegistered = true;

		// With the service not yet available the flag alone is kept, and onEvent(ApiServiceReady)
		// finishes the hand-off later.
		if (App.getApiService() != null) {
			App.getApiService().restartSync();

			finish();

			startActivity(new Intent(this, MainActivity.class));
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Plain onEvent runs on the thread that posted the event, not necessarily the main thread.
	 */
	public void onEvent(E.ApiServiceReady e) {
		Log.d(tag, "sticky event ApiServiceReady received");

		EventBus.getDefault().removeStickyEvent(e);

		if (isAuthorized()) {
			if (mInventoryRegistered) {
				App.getApiService().restartSync();

				finish();

				startActivity(new Intent(this, MainActivity.class));
				overridePendingTransition(0, 0);
			}
		} else {
			Log.d(tag, "service is ready. Log out unauthorized user");

			logout();
		}
	}

	private void showLoginFragment() {
		Log.d(tag, "showLoginFragment");

		LoginFragment f = LoginFragment.newInstance();
		getFragmentManager()
			.beginTransaction()
			.replace(R.id.l_fragment_container, f, "login")
			.commit();
	}

	private void showDevicesFragment(String login, String session, Device d, ArrayList<Device> devices) {
		Log.d(tag, "showDevicesFragment");

		Fragment f = DevicesFragment.newInstance(login, session, d, devices);
		final FragmentManager manager = getFragmentManager();

		// Puts a login fragment underneath when none exists, for example after an authorized
		// start, so Back from the device list, which is on the back stack, returns to login.
		if (manager.findFragmentByTag("login") == null) {
			Log.d(tag, "login fragment doesn't exists. Add it to back stack");

			Fragment loginFragment = LoginFragment.newInstance();
			manager
				.beginTransaction()
				.add(R.id.l_fragment_container, loginFragment, "login")
				.commit();
		}

		getFragmentManager()
			.beginTransaction()
			.replace(R.id.l_fragment_container, f, "devices")
			.addToBackStack(null)
			.commit();
	}

	private boolean isAuthorized() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String login = prefs.getString("login", null);
		String session = prefs.getString("session", null);
		String device = prefs.getString("device", null);

		// All three values must be non-null and non-empty; login "a", session "" and device "d"
		// gives false.
		return login != null && login.length() != 0
			&& session != null && session.length() != 0
			&& device != null && device.length() != 0;
	}

	private void logout() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Read before the keys are removed below, which would otherwise lose it; the "" default
		// makes a missing session skip the server sign-out.
		final String session = prefs.getString("session", "");
		Log.d(tag, "logout()");

		final SharedPreferences.Editor editor = prefs.edit();

		editor.remove("login");
		editor.remove("session");
		editor.remove("device");
		editor.apply();

		App.getEncryptionManager().resetKeys();
		App.getDriverRegistry().clear();
		App.getPanelManager().clearAll();
		App.getInventoryManager().clear();
		App.getApiService().cancelDownload();
		IconLoader.clearCache();
		App.getPurchaseStorage().clear();
		App.getStoreHandler().clear();

		// Local state is already cleared at this point, so the server call only ends the remote
		// session and its result changes nothing here.
		if (session.length() != 0) {
			App.getApiService().signOut(session, new Api.LogOutCallback() {
				@Override
				public void onResult(boolean signedOut, Exception e) {
					Log.d(tag, "signOut result: " + signedOut);

					if (e != null) {
						Log.d(tag, "failed to log out user\n", e);
					}

					Log.d(tag, "user was logged out successfully");
				}
			});
		}
	}
}
