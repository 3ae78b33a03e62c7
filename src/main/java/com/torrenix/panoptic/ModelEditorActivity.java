/*
 * Hosts a two-level picker for a panel or widget: a driver list fragment first, then, after an
 * OpenModelList event, that driver's model list pushed on the back stack. mModelDisplayed records
 * which level is on top. The back-stack listener, the event and the Up handler keep it current,
 * and it is saved so onResumeFinished can reattach restored fragments or rebuild the right level.
 * Results under MODEL_ARGS_REQUEST_CODE are forwarded to this activity's caller. Results under
 * DRIVER_SETTINGS_REQUEST_CODE are applied to the service, deferred to onResumeFinished if the
 * service is not ready. A DriversUpdated event closes the activity.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.torrenix.panoptic.fragment.EditorDriverListFragment;
import com.torrenix.panoptic.fragment.EditorModelListFragment;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class ModelEditorActivity extends BinderActivity {
	private static final String tag = "ModelEditorActivity";

	/**
	 * onActivityResult branches on these codes. The model-args result is forwarded to the caller,
	 * and the driver-settings result updates the service.
	 */
	public static final int MODEL_ARGS_REQUEST_CODE = 100;
	public static final int DRIVER_SETTINGS_REQUEST_CODE = 101;

	private EditorDriverListFragment mDriverListFragment;
	private EditorModelListFragment mModelListFragment;
	private String mPanelId;
	private String mWidgetId;
	private String mDriverId;
	private boolean mModelDisplayed;
	/**
	 * Set by onActivityResult when the service is not ready yet. onResumeFinished runs it once and
	 * clears it.
	 */
	private Runnable mDeferredAction;
	
	
	@Override
	protected void serviceConnected() {
	}

	
	@Override
	public void onCreate(final Bundle savedState) {
		Log.d(tag, "onCreate()");
		super.onCreate(savedState);
		EventBus.getDefault().register(this);

		final ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		final Intent intent = getIntent();
		mPanelId = intent.getStringExtra("panelId");
		mWidgetId = intent.getStringExtra("widgetId");
		// Only when both ids are missing. The event bus is already registered here, and onDestroy
		// unregisters it.
		if (mPanelId == null && mWidgetId == null) {
			finish();
		} else {
			this.setContentView(R.layout.act_list);
			getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
				@Override
				public void onBackStackChanged() {
					// Only showModelList adds a back stack entry here, so any entry means the
					// model list is on top.
					if (getFragmentManager().getBackStackEntryCount() > 0) {
						Log.d(tag, "onBackStackChanged models");
						mModelDisplayed = true;
					} else {
						Log.d(tag, "onBackStackChanged drivers");
						mModelDisplayed = false;
					}
				}
			});
		}
	}


	@Override
	public void onResumeFinished() {
		Log.d(tag, "onResumeFinished");
		if (mDeferredAction != null) {
			mDeferredAction.run();
			mDeferredAction = null;
		}
		final FragmentManager mgr = getFragmentManager();
		if (mModelDisplayed) {
			// After recreation the fragment manager restores fragments under their tags. Only the
			// references are re-fetched, since adding new ones would stack duplicates.
			final Fragment f = mgr.findFragmentByTag("model_list");
			if (f != null) {
				Log.d(tag, "models fragment is already attached");
				mDriverListFragment = (EditorDriverListFragment) getFragmentManager().findFragmentByTag("driver_list");
				mModelListFragment = (EditorModelListFragment) getFragmentManager().findFragmentByTag("model_list");
			} else {
				showModelList();
			}
		} else {
			final Fragment f = mgr.findFragmentByTag("driver_list");
			if (f != null) {
				Log.d(tag, "drivers fragment is already attached");
				mDriverListFragment = (EditorDriverListFragment) getFragmentManager().findFragmentByTag("driver_list");
			} else {
				showDriverList();
			}
		}
	}


	private void showDriverList() {
		Log.d(tag, "showDriverList");

		mDriverListFragment = EditorDriverListFragment.newInstance(mPanelId, mWidgetId);
		getFragmentManager().beginTransaction().replace(R.id.l_fragment_container, mDriverListFragment, "driver_list").commit();
	}


	private void showModelList() {
		Log.d(tag, "showModelList");

		final FragmentManager manager = getFragmentManager();
		mModelListFragment = EditorModelListFragment.newInstance(mDriverId, mPanelId, mWidgetId);
		// Reached when the model level must be rebuilt with no driver list present. The driver
		// list is added first, outside the back stack, so popping the model list reveals it.
		Fragment f = manager.findFragmentByTag("driver_list");
		if (f == null) {
			Log.d(tag, "driver fragment doesn't exists. Add it to back stack");
			mDriverListFragment = EditorDriverListFragment.newInstance(mPanelId, mWidgetId);
			manager.beginTransaction().add(R.id.l_fragment_container, mDriverListFragment, "driver_list").commit();
		}
		// addToBackStack lets Back or popBackStack return to the driver list. The listener then
		// sees a count of 0 and clears mModelDisplayed.
		getFragmentManager().beginTransaction().replace(R.id.l_fragment_container, mModelListFragment, "model_list").addToBackStack(null).commit();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy()");
		EventBus.getDefault().unregister(this);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected()");
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			if (mModelDisplayed) {
				// Cleared here too, because popBackStack is asynchronous and the listener only
				// fires once the pop completes.
				mModelDisplayed = false;
				getFragmentManager().popBackStack();
			} else {
				finish();
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState()");
		savedInstanceState.putBoolean("modelDisplayed", mModelDisplayed);
		savedInstanceState.putString("panelId", mPanelId);
		savedInstanceState.putString("widgetId", mWidgetId);
		// Kept so a rebuilt model list, created by showModelList from onResumeFinished, targets
		// the same driver.
		savedInstanceState.putString("driverId", mDriverId);
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		Log.d(tag, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
		mModelDisplayed = savedInstanceState.getBoolean("modelDisplayed", false);
		mPanelId = savedInstanceState.getString("panelId");
		mWidgetId = savedInstanceState.getString("widgetId");
		mDriverId = savedInstanceState.getString("driverId");
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		Log.d(tag, "onActivityResult(): requestCode="+requestCode+" resultCode="+resultCode);
		// The edited args go to this activity's caller tagged with widgetId, and the editor
		// closes. Without data nothing is forwarded and it stays open.
		if (requestCode == MODEL_ARGS_REQUEST_CODE && resultCode == RESULT_OK) {
			if (data != null) {
				final Intent intent = new Intent();
				intent.putExtra("widgetId", mWidgetId);
				intent.putExtra("driverId", data.getStringExtra("driverId"));
				intent.putExtra("modelId", data.getStringExtra("modelId"));
				intent.putExtra("args", data.getStringExtra("args"));
				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (requestCode == DRIVER_SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
			Log.d(tag, "Driver configuration completed");
			if (data != null) {
				final Gson gson = new Gson();
				// When the service is not ready, the update is wrapped in mDeferredAction, and
				// getService() is only called when onResumeFinished runs it.
				if (isServiceReady()) {
					Log.d(tag, "service is connected. Set driver args immediately.");
					mService.setDriverArgs(data.getStringExtra("driverId"), gson.fromJson(data.getStringExtra("args"), Object[].class));
				} else {
					mDeferredAction = new Runnable() {
						@Override
						public void run() {
							getService().setDriverArgs(data.getStringExtra("driverId"), gson.fromJson(data.getStringExtra("args"), Object[].class));
						}
					};
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			Log.d(tag, "Activity result canceled");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	@SuppressWarnings("unused")
	public void onEventMainThread(E.DriversUpdated e) {
		Log.d(tag, "DriversUpdated event received");
		// Any driver list update closes the editor without setting a result.
		finish();
	}


	/**
	 * mDriverId is set before showModelList, so the new model list fragment is created for this
	 * driver.
	 */
	@SuppressWarnings("unused")
	public void onEvent(E.OpenModelList e) {
		Log.d(tag, "OpenModelList event received: driverId " + e.driverId);
		mDriverId = e.driverId;
		mModelDisplayed = true;
		showModelList();
	}

	
}
