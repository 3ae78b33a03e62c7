/*
 * Shows the model list for one driver and applies results returned by child screens. A
 * model-arguments result is cached in the driver registry and the list adapter is refreshed. A
 * driver-settings result is decoded from JSON and passed to the service. When the service is not
 * ready, or the list is not set yet, the work is stored as a single deferred Runnable that
 * onResumeFinished runs later. The activity stays registered with EventBus from onCreate to
 * onDestroy and closes itself when the driver set changes.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.torrenix.panoptic.fragment.TesterModelListFragment;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

@SuppressWarnings("unused")
public class ModelTesterActivity extends BinderActivity {
	
	private static final String tag = "ModelTesterActivity";
	public static final int DRIVER_SETTINGS_REQUEST_CODE = 101;
	private static final int MODEL_ARGS_REQUEST_CODE = 100;
	private TesterModelListFragment mModelListFragment;
	private String mDriverId;
	/**
	 * Holds at most one pending result handler; a second result that arrives before the next
	 * resume replaces the first.
	 */
	private Runnable mDeferredAction;
	
	@Override
	public void serviceConnected() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		EventBus.getDefault().register(this);

		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		setContentView(R.layout.act_list);
	}
	
	/**
	 * Runs a deferred action, if any, and attaches the model list
	 */
	@Override
	public void onResumeFinished() {
		Log.d(tag, "onResumeFinished");
		Intent intent = getIntent();
		// The driver id is read from the "packageId" extra on every resume, so it overwrites the
		// value onRestoreInstanceState took from the saved "driverId".
		mDriverId = intent.getStringExtra("packageId");
		// A fragment the framework restored under the "model_list" tag is reused rather than added
		// again, so the container keeps a single list.
		if(getFragmentManager().findFragmentByTag("model_list") != null) {
			Log.d(tag, "models fragment is already attached");
			mModelListFragment = (TesterModelListFragment)getFragmentManager().findFragmentByTag("model_list");
		} else {
			showModelList();
		}		
		// The deferred handler runs once, on the first resume after it was stored, and is then
		// cleared. It runs after the list is looked up, because it updates that list.
		if(mDeferredAction != null) {
			mDeferredAction.run();
			mDeferredAction = null;
		}
	}

	private void showModelList() {
		Log.d(tag, "showModelList");
		mModelListFragment = TesterModelListFragment.newInstance(mDriverId);
		getFragmentManager().beginTransaction()
			.replace(R.id.l_fragment_container, mModelListFragment, 
					"model_list")
			.commit();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy()");
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState()");
		savedInstanceState.putString("driverId", mDriverId);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onRestoreInstanceState()");
 		super.onRestoreInstanceState(savedInstanceState);
		mDriverId = savedInstanceState.getString("driverId");
	}
	
	/**
	 * Override to catch Up button click
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityResult(): requestCode=" + requestCode + " resultCode=" + resultCode);
		// Both request code and RESULT_OK must match; a canceled result for either code falls to
		// the RESULT_CANCELED branch and is only logged.
		if(requestCode == MODEL_ARGS_REQUEST_CODE && resultCode == RESULT_OK) {
			if(data != null) {
				if(isServiceReady() && mModelListFragment != null) {
					Log.d(tag, "service is ready. Set model args");
					App.getDriverRegistry().cacheModelArgs(mDriverId, 
							data.getStringExtra("modelId"), 
							data.getStringExtra("args"));
					mModelListFragment.updateAdapter();
				} else {
					Log.d(tag, "service is not ready yet");
					// The Runnable captures this result's data and reads its extras only when it
					// runs on the next resume.
					mDeferredAction = new Runnable() {
						
						@Override
						public void run() {
							App.getDriverRegistry().cacheModelArgs(mDriverId, 
									data.getStringExtra("modelId"), 
									data.getStringExtra("args"));
							mModelListFragment.updateAdapter();
						}
					};
				}
			}
		} else if(requestCode == DRIVER_SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
			Log.d(tag, "Driver configuration completed");
			if(data != null) {
				// The "args" extra holds a JSON array, decoded into an Object[] whose element
				// types Gson chooses, such as Double for numbers and maps for objects.
				final Gson gson = new Gson();
				if(isServiceReady()) {
					Log.d(tag, "service is connected. Set driver args immediately.");
					mService.setDriverArgs(data.getStringExtra("driverId"),
							gson.fromJson(data.getStringExtra("args"), Object[].class));
				} else {
					mDeferredAction = new Runnable() {
						
						@Override
						public void run() {
							BinderActivity.getService().setDriverArgs(data.getStringExtra("driverId"),
									gson.fromJson(data.getStringExtra("args"), Object[].class));
						}
					};
				}
			}
		} else if(resultCode == RESULT_CANCELED) {
			Log.d(tag, "ModelArgsActivity result canceled");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * EventBus calls this on the main thread, and any drivers update closes the screen.
	 */
	public void onEventMainThread(E.DriversUpdated e) {
		Log.d(tag, "DriversUpdated event received");
		finish();
	}
	
}
