/*
 * Shows the drivers held by a DriverRegistryService as a list, with a category dropdown in the
 * action bar and a search view in the options menu. The category filter and the adapter both need
 * the service. If onStart runs before setService, that setup is stored as a pending runnable, and
 * setService runs it later. Picking a category and typing a search both go through the adapter's
 * filter: setFilterParam(true) marks a category and false marks text. The search text, the
 * category position and the menu flag survive recreation through the saved-state bundle. EventBus
 * events open driver settings, handle removal requests and refresh the list.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrenix.panoptic.DriverRegistryService;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.ModelArgsActivity;
import com.torrenix.panoptic.ModelTesterActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.StoreActivity;
import com.torrenix.panoptic.adapter.DriverAdapter;
import com.torrenix.panoptic.driver.DriverRuntime;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class DriverListFragment extends ListFragment implements SearchView.OnQueryTextListener, OnNavigationListener {

	private static final String tag = "DriverListFragment";
	private static DriverListFragment mInstance;

	/**
	 * Returns one shared fragment kept in a static field: the first call creates it and every
	 * later call returns that same object.
	 */
	public static DriverListFragment newInstance() {
		if (mInstance == null) {
			mInstance = new DriverListFragment();
		}
		return mInstance;
	}

	private SearchView mSearchView;
	private String mSearchText;
	private DriverAdapter mDriverAdapter;

	private int mCategoryPosition = 0;
	private Runnable mPendingRunnable;
	private boolean mMenuEnabled = true;

	private Handler mDriversUpdateHandler = new Handler();

	private DriverRegistryService mService;

	private ArrayAdapter<String> mCategoryAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View root = inflater.inflate(R.layout.frg_list, container, false);
		return root;
	}

	/**
	 * With drivers present, hides l_container and shows tv_empty. Otherwise it shows the tutorial
	 * container, with a button that opens StoreActivity.
	 */
	private void setupEmptyView(View root) {
		View v = root.findViewById(R.id.l_container);
		final TextView emptyTv = (TextView)root.findViewById(R.id.tv_empty);
		if (mDriverAdapter != null && mDriverAdapter.hasDrivers()) {
			Log.d(tag, "hide empty view");
			v.setVisibility(View.GONE);
			emptyTv.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.VISIBLE);
			emptyTv.setVisibility(View.GONE);
			TextView titleTv = (TextView)root.findViewById(R.id.tv_title);
			TextView tutorialTv = (TextView)root.findViewById(R.id.tv_tutorial_text);
			Button btn = (Button)root.findViewById(R.id.btn_action);
			
			// Loads the typeface from assets again on each call that reaches this branch.
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
			titleTv.setTypeface(tf);
			tutorialTv.setTypeface(tf);
			
			titleTv.setText(getString(R.string.driver_tutorial_title));
			tutorialTv.setText(getString(R.string.driver_tutorial_text));
			btn.setText(getString(R.string.driver_tutorial_action_text));
			
			btn.setOnClickListener(view -> {
				 getActivity().startActivity(new Intent(getActivity(), StoreActivity.class));
			});	
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated " + this + " activity:" + getActivity() );

		// The keys read here must match the ones written in onSaveInstanceState. Invalidating the
		// menu makes onCreateOptionsMenu run again, so it uses the restored mMenuEnabled and
		// mSearchText.
		if (savedInstanceState != null) {
			Log.d(tag, "restore state");
			mSearchText = savedInstanceState.getString("searchText");
			mCategoryPosition = savedInstanceState.getInt("categoryPosition");
			mMenuEnabled = savedInstanceState.getBoolean("menuEnabled", true);
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate()");
		// Without this call, the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d(tag, "onStart(): " + this);

		ActionBar ab = getActivity().getActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		if (mService == null) {
			// The service isn't set yet; setService() runs this pending setup later.
			Log.d(tag, "service is null");
			mPendingRunnable = new Runnable() {
				@Override
				public void run() {
					setupCategoryFilter();
					setupAdapter();
				}
			};
		} else {
			// The service is already set, so populate the adapter directly.
			Log.d(tag, "service is ready");
			setupCategoryFilter();
			setupAdapter();
		}

		// The search view exists only after onCreateOptionsMenu has run. When it has not run yet,
		// that method reapplies mSearchText itself.
		if (mSearchText != null && mSearchView != null) {
			mSearchView.setQuery(mSearchText, true);
		}

		setupEmptyView(getView());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(tag, "onAttach() "+this );
		// Registered here and unregistered in onDetach, so events reach the fragment only while it
		// is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(tag, "onDetach() "+this );
		EventBus.getDefault().unregister(this);
	}

	private DriverRegistryService getService() {
		return mService;
	}

	/**
	 * The pending setup runs at most once and is then cleared, so later calls only replace the
	 * service. If the service arrives before onStart, nothing is pending, and onStart uses the
	 * service directly.
	 */
	public void setService(DriverRegistryService service) {
		Log.d(tag, "setService "+this );
		mService = service;
		if (mPendingRunnable != null) {
			Log.d(tag, "setService(): run pending setup");
			mPendingRunnable.run();
			mPendingRunnable = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("menuEnabled", mMenuEnabled);
		savedInstanceState.putString("searchText", mSearchText);
		savedInstanceState.putInt("categoryPosition", mCategoryPosition);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onNavigationItemSelected(int pos, long id) {
		Log.d(tag, "onNavigationItemSelected at position " + pos);

		// Make sure drawer is closed
		EventBus.getDefault().post(new E.CloseDrawer());
		
		mCategoryPosition = pos;
		if (pos == 0) {
			showAllDrivers();
		} else {
			showDriversInCategory(mCategoryAdapter.getItem(pos));
		}
		return true;
	}

	private void setupCategoryFilter() {
		Log.d(tag, "setupCategoryFilter");

		ActionBar ab = getActivity().getActionBar();

		List<String> categories = new ArrayList<String>();
		categories.add(getResources().getString(R.string.om_all_items_title));
		// Reads mService directly, so the service must already be set when this runs.
		categories.addAll( mService.getDriverCategories() );

		mCategoryAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, categories);
		mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setListNavigationCallbacks(mCategoryAdapter, this);
		// Reselects the stored position, so a restored or previously chosen category stays
		// highlighted after the dropdown is rebuilt.
		ab.setSelectedNavigationItem(mCategoryPosition);
	}

	public void setupAdapter() {
		Log.d(tag, "setupAdapter");
		// onAttach has already registered this fragment with EventBus, which rejects a second
		// registration. Unregistering first lets the register call below succeed.
		EventBus.getDefault().unregister(this);
		
		mDriverAdapter = new DriverAdapter(getActivity(), mService, null);
		setListAdapter(mDriverAdapter);

		EventBus.getDefault().register(this);
	}

	public void enableOptionsMenu(boolean enabled) {
		mMenuEnabled = enabled;
		getActivity().invalidateOptionsMenu();
	}

	private void updateAdapter() {
		if (mDriverAdapter != null) {
			// Replaces the adapter's content with the service's current driver list. Does nothing
			// until setupAdapter has created the adapter.
			mDriverAdapter.update(mService.getDrivers());
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		Log.d(tag, "Selected pos " + pos);
		// Items in the list are DriverRuntime objects from the DriverAdapter.
		DriverRuntime d = (DriverRuntime)(l.getItemAtPosition(pos));
		// A driver without args always goes to the tester. A driver with args goes to settings
		// first, but only while the service reports it as not configured.
		if (d.getArgs().size() > 0) {
			if (!mService.isDriverConfigured(d.getPackage().getId())) {
				// Edit args
				openDriverSettings(d.getPackage().getId());
				return;
			}
		}
		openDriverTester(d.getPackage().getId());
	}

	public void openDriverTester(String driverId) {
		Intent intent = new Intent(getActivity(), ModelTesterActivity.class);
		intent.putExtra("packageId", driverId);
		getActivity().startActivity(intent);
	}

	public void openDriverSettings(String driverId) {
		final String args = mService.getDriverArgs(driverId);
		final Intent intent = new Intent(getActivity(), ModelArgsActivity.class);
		intent.putExtra("driverId", driverId);
		// The "args" extra is added only when the service has stored args, so a driver configured
		// for the first time opens with no preset values.
		if (args != null) {
			intent.putExtra("args", args);
		}
		// Started through the activity rather than the fragment, so MainActivity receives the
		// result under DRIVER_SETTINGS_REQUEST_CODE.
		getActivity().startActivityForResult(intent, MainActivity.DRIVER_SETTINGS_REQUEST_CODE);
	}

	private void showRemovalWarning(String driverId) {
		RemoveConfirmFragment fragment = RemoveConfirmFragment.newInstance(null, false, driverId);
		fragment.show(getActivity().getFragmentManager(), "remove_confirmation");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// When the menu is disabled, this fragment adds no items, and mSearchView keeps whatever
		// value it had before.
		if (mMenuEnabled) {
			getActivity().getMenuInflater().inflate(R.menu.driver_list_options_menu, menu);
			final MenuItem searchItem = menu.findItem(R.id.om_search);
			mSearchView = (SearchView)searchItem.getActionView();
			Log.d(tag, "search text "+mSearchText+" "+this);
			// A non-null search text means a search was active: the item is expanded and the text
			// filter is reapplied to the adapter directly.
			if( mSearchText != null ) {
				searchItem.expandActionView();
				mSearchView.setQuery(mSearchText, true);
				if (mDriverAdapter != null) {
					mDriverAdapter.setFilterParam(false);
					mDriverAdapter.getFilter().filter(mSearchText);
					setupEmptyView(getView());
				}
			}
			Log.d(tag, "mSearchView "+mSearchView);
			mSearchView.setQueryHint(getResources().getString(R.string.search_driver_hint));	
			mSearchView.setOnQueryTextListener(this);
			// Closing sets the search text to an empty string, not null. Returning true consumes
			// the close.
			mSearchView.setOnCloseListener(() -> {
				mSearchView.setQuery("", false);
				mSearchText = "";
				return true;
			});
			searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Collapsing clears the search text and rebuilds the category dropdown,
					// restoring the stored category position.
					mSearchText = null;
					setupCategoryFilter();
					return true;
				}
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return true;
				}
			});
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		Log.d(tag, "onQueryTextChange " + newText);
		// Empty text is ignored, so clearing the field leaves the last filter in place and
		// mSearchText unchanged.
		if (newText.length() != 0) {
			if (mDriverAdapter != null) {
				mDriverAdapter.setFilterParam(false);
				mDriverAdapter.getFilter().filter(newText);
				setupEmptyView(getView());
			}
			mSearchText = newText;
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		Log.d(tag, "onQueryTextSubmit " + newText);
		// Handles a submit the same way as a text change, but also hides the soft keyboard first.
		if (newText.length() != 0) {
			//hide keyboard for search mode
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

			if (mDriverAdapter != null) {
				mDriverAdapter.setFilterParam(false);
				mDriverAdapter.getFilter().filter(newText);
				setupEmptyView(getView());
			}
			mSearchText = newText;
		}
		return true;
	}

	public void showAllDrivers() {
		if (mDriverAdapter != null) {
			// Used for category position 0; resets the adapter to show every driver.
			mDriverAdapter.resetAllItems();
		}
	}

	public void showDriversInCategory(String category) {
		if (mDriverAdapter != null) {
			mDriverAdapter.setFilterParam(true);
			mDriverAdapter.getFilter().filter(category);
		}
	}

	/**
	 * Opens the settings screen for the driver id carried by the event.
	 */
	public void onEvent(E.DriverContextMenu e) {
		Log.d("DriverListFragment", "DriverContextMenu event received: id " + e.id);
		openDriverSettings(e.id);
	}

	public void onEvent(E.DriverRemovalRequested e) {
		Log.d("DriverListFragment", "DriverRemovalRequested event received: id " + e.id);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference defaults to true, so a confirmation dialog appears unless the user has
		// turned it off. Otherwise the removal is posted straight away and a toast is shown.
		boolean showConfirmation = p.getBoolean("askTrialDriverRemoveConfirmation", true);
		if (showConfirmation) {
			showRemovalWarning(e.id);
		} else { 
			EventBus.getDefault().post(new E.PurchaseRemoved(e.id));
			Toast.makeText(getActivity(), getString(R.string.purchase_removing_notification),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The handler is created when the fragment is constructed, and the update is posted to it
	 * rather than run inside the event callback.
	 */
	public void onEventMainThread(E.DriversUpdated e) {
		Log.d(tag, "DriversUpdated event received");
		mDriversUpdateHandler.post(() -> updateAdapter());
	}

	public void onEventMainThread(E.PurchaseRemovalFailed e) {
		Log.d(tag, "PurchaseRemovalFailed event received: id=" + e.id);
		// The toast text is the failure message followed by the exception's toString().
		mDriversUpdateHandler.post(() -> Toast.makeText(getActivity(),
				getString(R.string.failed_purchase_removal_notification) + ": " + e.exception.toString(),
				Toast.LENGTH_LONG).show());
	}

}
