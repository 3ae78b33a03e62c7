/*
 * Edits the argument list of a driver, or of one of its models when a model id is given, by
 * building one view binder per argument Model into a vertical container. Binding needs the driver
 * from the service. If the driver is absent when onResumeFinished runs, binding is parked in
 * mPendingRunnable, and a DriverAdd event for that driver later runs it on the main thread. On
 * done, the values are collected in list order. Without a calling activity they are applied
 * directly; with one, they are returned as JSON in the result intent.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.torrenix.panoptic.driver.DriverRuntime;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.viewbinder.BaseViewBinder;

import de.greenrobot.event.EventBus;

import java.util.List;

import trikita.log.Log;

public class ModelArgsActivity extends BinderActivity implements View.OnClickListener {
	private static final String tag = "ModelArgsActivity";

	private Button mResultButton;

	private String mDriverId;
	private String mModelId;
	private List<Model> mArgs;
	/**
	 * Deferred bindViews call, set only while the driver is missing. The first matching DriverAdd
	 * runs it and clears it.
	 */
	private Runnable mPendingRunnable;

	
	
	@Override
	public void serviceConnected() {
	}
	
	
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		Log.d(tag, "onCreate");

		// Without the API service nothing can be bound, so the activity closes before any layout
		// or event registration.
		if (App.getApiService() == null) { 
			// service not accessable. Just exit
			finish();
		} else {
			setContentView(R.layout.act_model_args);
			EventBus.getDefault().register(this);

			mDriverId = getIntent().getStringExtra("driverId");
			mModelId = getIntent().getStringExtra("modelId");
			if (mDriverId == null) {
				// no driver passed. Just exit
				finish();
			} else {
				final ActionBar ab = getActionBar();
				// The Up arrow is shown only when started for a result, since only then is there a
				// caller to return RESULT_CANCELED to.
				ab.setDisplayHomeAsUpEnabled(getCallingActivity() != null ? true : false);
				ab.setDisplayShowTitleEnabled(true);
				mResultButton = (Button)findViewById(R.id.btn_done);
				mResultButton.setOnClickListener(this);
			}
		}
	}


	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy");
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}


	@SuppressWarnings("unused")
	public void onEventMainThread(E.DriverAdd e) {
		Log.d(tag, "DriverAdd event received for driver " + e.id);
		
		// DriverAdd events for other drivers are ignored.
		if (mDriverId.equals(e.id)) {
			if (mPendingRunnable != null) {
				Log.d(tag, "run pending runnable");
				mPendingRunnable.run();
				// Cleared after running, so a later DriverAdd for the same driver does not rebuild
				// the views again.
				mPendingRunnable = null;
			}
		}
	}


	@Override
	public void onResumeFinished() {
		Log.d(tag, "onResumeFinished");
		if (mService.getDriver(mDriverId) == null) {
			mPendingRunnable = new Runnable() {
				@Override
				public void run() {
					bindViews();
				}
			};
		} else {
			bindViews();
		}
	}


	public void bindViews() {
		ActionBar ab = getActionBar();
		DriverRuntime d = mService.getDriver(mDriverId);
		Object[] args = null;
		// Optional JSON array whose elements are matched by position to the driver's args. It is
		// only applied in the driver-args case below.
		String jsonArgs = getIntent().getStringExtra("args");
		Log.d(tag, "bindViews(): args=" + jsonArgs);
		if (jsonArgs != null) {
			Gson gson = new Gson();
			args = gson.fromJson(jsonArgs, Object[].class);
		}
		if (mModelId == null) {
			// driver args
			Log.d(tag, "driver args");
			mArgs = d.getArgs();
			ab.setTitle(d.getPackage().getName() + ": " + getString(R.string.driver_args_activity_title));
		} else {
			// model args
			Log.d(tag, "model args");
			// resetArgs runs before the list is read, and no values from the "args" extra are
			// copied into model args.
			d.getModel(mModelId).resetArgs();
			mArgs = d.getModel(mModelId).getArgs();
			ab.setTitle(d.getPackage().getName() + ": " + d.getModel(mModelId).getName());
		}
		ViewGroup container = (ViewGroup) findViewById(R.id.l_container);
		// Cleared first because bindViews can run again on a later resume, and stale binders would
		// otherwise pile up.
		container.removeAllViews();
		// Each argument view is followed by a full-width spacer 20 pixels high, and one params
		// object is shared by all spacers.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
		for (int i = 0; i < mArgs.size(); i++) {
			Model m = mArgs.get(i);
			Log.d(tag, "model " + m.getId() + ": " + m.get(null));
			if (mModelId == null) {
				// for driver args update value from parameters
				if (args != null && i < args.length)
					m.set(args[i], null);
			}
			BaseViewBinder vb = BaseViewBinder.Factory.create(this, m);
			View boundView = vb.bind();
	        View divider = new View(this);
	        divider.setLayoutParams(params);
			container.addView(vb.getLayout(boundView));
			container.addView(divider);
		}
	}

	
	@Override
	public void onClick(View v) {
		// Nothing is shown until the driver is bound, so there is nothing to save yet.
		if (mArgs == null) {
			return;
		}
		// Index i holds the i-th Model's value, the same positional order bindViews uses to read
		// incoming args.
		Object[] args = new Object[mArgs.size()];
		for (int i = 0; i < mArgs.size(); i++) {
			args[i] = mArgs.get(i).get(null); 
			Log.d(tag, "onClick(): arg[" + i +  "]:" + args[i]);
		}
		// Without a calling activity, driver args go straight to the service and model args to the
		// registry's cache. Otherwise they go back as JSON for the caller to apply.
		if(getCallingActivity() == null) {
			// no parent activity
			Log.d(tag, "no parent activity");
			if (mModelId != null) {
				// Model args are handed to the registry's cache as JSON rather than set on the
				// service.
				App.getDriverRegistry().cacheModelArgs(mDriverId, mModelId, new Gson().toJson(args));
			} else {
				mService.setDriverArgs(mDriverId, args);
			}
		} else {
			Log.d(tag, "parent activity " + getCallingActivity().getClassName());
			Intent intent = new Intent();
			intent.putExtra("driverId", mDriverId);
			if (mModelId != null)
				intent.putExtra("modelId", mModelId);
			Gson gson = new Gson();
			intent.putExtra("args", gson.toJson(args));
			setResult(RESULT_OK, intent);
		}
		finish();
	}

	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled;
		if (item.getItemId() == android.R.id.home) {
			final Intent intent = new Intent();
			// Unlike the done button, Up returns RESULT_CANCELED, so the caller applies nothing.
			setResult(RESULT_CANCELED, intent);
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState()");
		// Only the ids are saved. mArgs and the argument views are rebuilt by bindViews after
		// recreation.
		savedInstanceState.putString("driverId", mDriverId);
		savedInstanceState.putString("modelId", mModelId);
		super.onSaveInstanceState(savedInstanceState);
	}


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		Log.d(tag, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
		mModelId = savedInstanceState.getString("modelId");
		mDriverId = savedInstanceState.getString("driverId");
	}

}
