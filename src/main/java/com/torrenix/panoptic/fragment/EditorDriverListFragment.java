/*
 * Lists the drivers that offer at least one model valid for the widget being edited, and lets the
 * user narrow them by a category picked in the action bar list navigation or by search text.
 * onStart rebuilds the driver adapter, then the category list, then reapplies any saved search
 * text and chooses between a store tutorial panel and a plain empty text. Category position and
 * search text live in fields that survive recreation through the saved-state bundle. Tapping a
 * driver either opens its settings screen, if it declares arguments and is not yet configured, or
 * posts an event to open its model list.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.Activity;
import android.app.ListFragment;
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
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;
import android.widget.Toast;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.BinderActivity;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.ModelArgsActivity;
import com.torrenix.panoptic.ModelEditorActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.StoreActivity;
import com.torrenix.panoptic.adapter.DriverAdapter;
import com.torrenix.panoptic.driver.DriverRuntime;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class EditorDriverListFragment extends ListFragment implements OnQueryTextListener, OnNavigationListener {
	private static final String tag = "EditorDriverListFragment";

	private String mPanelId;
	private String mWidgetId;

	private SearchView mSearchView;
	private DriverAdapter mDriverAdapter;
	private ArrayAdapter<String> mCategoryAdapter;

	/**
	 * Index into mCategoryAdapter; 0 is always the "all items" entry that setupCategoryFilter
	 * inserts first.
	 */
	private int mCategoryPosition = 0;
	/**
	 * null means no search is active; the close listener sets "" instead, and any non-null value
	 * makes onCreateOptionsMenu re-expand the search item.
	 */
	private String mSearchText = null;
	/**
	 * Read by setupEmptyView to choose between the store tutorial and the plain empty text.
	 */
	private boolean mNoValidDrivers = false;
	
	/**
	 * Created in a field initializer, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * The bundle keys must match the ones read back in onCreate.
	 */
	public static EditorDriverListFragment newInstance(String owningPanelId, String widgetId) {
		EditorDriverListFragment f = new EditorDriverListFragment();
		Bundle args = new Bundle(2);
		args.putString("panelId", owningPanelId);
		args.putString("widgetId", widgetId);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Log.d(tag, "onCreate()");

		// Without this, onCreateOptionsMenu is never called and no search view exists.
		setHasOptionsMenu(true);

		Bundle args = getArguments();
		mPanelId = args.getString("panelId");
		mWidgetId = args.getString("widgetId");

	}


	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedState) {
		Log.d(tag, "onCreateView");
		
		View root = inf.inflate(R.layout.frg_list, container, false);
		
		return root;
	}

	
	/**
	 * Shows the tutorial container when the adapter is missing, or when it has no drivers and
	 * mNoValidDrivers is false; otherwise it shows the empty text. For example, with no drivers
	 * installed the tutorial offers the store, while with three installed but none fitting the
	 * widget the plain empty text appears.
	 */
	private void setupEmptyView(View root) {
		View v = root.findViewById(R.id.l_container);
		TextView emptyTv = (TextView) root.findViewById(R.id.tv_empty);
		if (mDriverAdapter == null || (!mNoValidDrivers && !mDriverAdapter.hasDrivers())) {
			v.setVisibility(View.VISIBLE);
			emptyTv.setVisibility(View.GONE);
			
			TextView titleTv = (TextView) root.findViewById(R.id.tv_title);
			TextView tutorialTv = (TextView) root.findViewById(R.id.tv_tutorial_text);
			Button btn = (Button) root.findViewById(R.id.btn_action);
			
			// The font is loaded from assets again on every call that reaches this branch.
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
			titleTv.setTypeface(tf);
			tutorialTv.setTypeface(tf);
			
			titleTv.setText(this.getString(R.string.driver_tutorial_title));
			tutorialTv.setText(this.getString(R.string.driver_tutorial_text));
			btn.setText(this.getString(R.string.driver_tutorial_action_text));
			btn.setOnClickListener(view -> openStore());
			
		} else {
			v.setVisibility(View.GONE);
			emptyTv.setVisibility(View.VISIBLE);
		}
		
	}

	
	private void openStore() {
		Log.d(tag, "openStore");
    	getActivity().startActivity(new Intent(getActivity(), StoreActivity.class));
	}
	
	
	@Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        Log.d(tag, "onActivityCreated");
        
        // Restored values replace the argument values set in onCreate, and invalidating the menu
        // rebuilds it so a saved search is re-expanded.
        if (savedState != null) {
        	mCategoryPosition = savedState.getInt("categoryPosition");
        	mSearchText = savedState.getString("searchText");
			mPanelId = savedState.getString("panelId");
			mWidgetId = savedState.getString("widgetId");

			getActivity().invalidateOptionsMenu();
		}        
	}

	
	@Override
	public void onStart(){
		super.onStart();
		Log.d(tag, "onStart()");
		
		// The adapter is built before the category filter because selecting a navigation item
		// calls back into onNavigationItemSelected, which filters mDriverAdapter.
		setupDriverAdapter();
		setupCategoryFilter();
		
		// mSearchView exists only once onCreateOptionsMenu has run, so on a first start this is
		// skipped.
		if (mSearchText != null && mSearchView != null) {
			mSearchView.setQuery(mSearchText, true);
		}
		
		// Called after setupDriverAdapter so that mNoValidDrivers and the adapter contents are
		// current.
		setupEmptyView(getView());
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(tag, "onAttach()");
		// Paired with the unregister in onDetach, so the onEvent handlers below receive events
		// only while the fragment is attached.
		EventBus.getDefault().register(this);
	}

	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d(tag, "onDetach()");
		EventBus.getDefault().unregister(this);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        Log.d(tag, "onSaveInstanceState");
        outState.putInt("categoryPosition", mCategoryPosition);
        outState.putString("searchText", mSearchText);
		outState.putString("panelId", mPanelId);
		outState.putString("widgetId", mWidgetId);
        super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		Log.d(tag, "onCreateOptionsMenu");

		inflater.inflate(R.menu.model_editor_options_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.om_search);
        mSearchView = (SearchView) searchItem.getActionView();

		// This branch expects mDriverAdapter to be set already; it replays the saved query as a
		// text filter (false selects text mode, unlike the category mode used by
		// showDriversInCategory).
		if (mSearchText != null) {
			searchItem.expandActionView();
			mSearchView.setQuery(mSearchText, true);
			mDriverAdapter.setFilterParam(false);
			mDriverAdapter.getFilter().filter(mSearchText);
			setupEmptyView(getView());
			Log.d(tag, "setQuery " + mSearchText);
		}        
        
        mSearchView.setQueryHint(getResources().getString(R.string.search_driver_hint)); 
        mSearchView.setOnQueryTextListener(this);      
        // Clearing the field sets mSearchText to "" rather than null, so the search item counts as
        // still active; returning true consumes the close.
        mSearchView.setOnCloseListener(() -> {
            mSearchView.setQuery("", false);
            mSearchText = "";
            return true;
		});

        // Collapsing ends the search and rebuilds the category navigation, which reselects
        // mCategoryPosition and reapplies that filter.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Log.d(tag, "onMenuItemActionCollapse()");
				mSearchText = null;
				setupCategoryFilter();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				Log.d(tag, "onMenuItemActionExpand()");
				return true;
			}
        	
		});
	}


	@Override
	public boolean onQueryTextChange(String newText) {
		// An empty string is ignored, so clearing the field leaves both the current filter and
		// mSearchText as they were.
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
		if (newText.length() != 0) {
	        // Hides the soft keyboard before filtering, using the search view's window token.
	        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);                        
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


	@Override
	public boolean onNavigationItemSelected(int pos, long id) {
		Log.d(tag, "onNavigationItemSelected at position " + pos);
		mCategoryPosition = pos;
		// Position 0 shows every driver; any other position filters by the entry's text, so with
		// entries "All", "Weather", position 1 filters on "Weather".
		if (pos == 0) {
			showAllDrivers();
		} else {
			showDriversInCategory(mCategoryAdapter.getItem(pos)); 			
		}
		return true;
	}


	@Override
	public void onListItemClick(ListView lv, View v, int pos, long id) {
		Log.d(tag, "Selected pos " + pos);

		// Search and category state are reset before leaving, so returning to this list starts
		// unfiltered.
		mSearchText = null;
		mCategoryPosition  = 0; 
		mSearchView.setQuery("", false);

		DriverRuntime d = ((DriverRuntime)lv.getItemAtPosition(pos));
		// Settings open only when the driver declares arguments and the service reports it as
		// unconfigured; a driver with no arguments always goes straight to its model list.
		if (d.getArgs().size() > 0 && !BinderActivity.getService().isDriverConfigured(d.getPackage().getId())) {
			openDriverSettings(d.getPackage().getId());
		} else {
			EventBus.getDefault().post(new E.OpenModelList(d.getPackage().getId()));
		}

	}


	/**
	 * Any stored argument string is passed along; the result goes to the activity's
	 * onActivityResult under DRIVER_SETTINGS_REQUEST_CODE, not to this fragment.
	 */
	public void openDriverSettings(String id) {
		String driverArgs = BinderActivity.getService().getDriverArgs(id);

		Intent intent = new Intent(getActivity(), ModelArgsActivity.class);
		intent.putExtra("driverId", id);
		if (driverArgs != null) {
			intent.putExtra("args", driverArgs);
		}
		getActivity().startActivityForResult(intent, ModelEditorActivity.DRIVER_SETTINGS_REQUEST_CODE);
	}


	private void showRemovalWarning(String driverId) {
		RemoveConfirmFragment rc = RemoveConfirmFragment.newInstance(null, false, driverId);
		rc.show(getActivity().getFragmentManager(), "remove_confirmation");
	}


	/**
	 * Keeps each service driver at most once, as soon as one of its models passes the widget's
	 * isModelValid check; a driver with five valid models appears once.
	 */
	public void setupDriverAdapter() {
		WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));

		List<DriverRuntime> drivers = new ArrayList<DriverRuntime>();

		for (DriverRuntime driver : BinderActivity.getService().getDrivers()) {
			for (Model m : driver.getModels()) {
				if (helper.isModelValid(m)) {
					drivers.add(driver);
					break; // One is enough
				}
			}
		}

		// Set when drivers exist but none of them fit this widget, and cleared otherwise.
		mNoValidDrivers = BinderActivity.getService().getDrivers().size() > 0 && drivers.size() == 0;

		mDriverAdapter = new DriverAdapter(getActivity(), BinderActivity.getService(), drivers);
		setListAdapter(mDriverAdapter);
	}


	/**
	 * Builds a new list on each call, with the "all items" title first and the service categories
	 * after it, so position 0 always means no category filter.
	 */
	public void setupCategoryFilter() {
		Log.d(tag, "setupCategoryFilter");
		ActionBar ab = getActivity().getActionBar();
		List<String> categories = new ArrayList<String>();
		categories.add(getResources().getString(R.string.om_all_items_title));
		categories.addAll(BinderActivity.getService().getDriverCategories());
		mCategoryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
		mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setListNavigationCallbacks(mCategoryAdapter, this);
		// Reselects the saved position, which runs onNavigationItemSelected and reapplies that
		// filter.
		ab.setSelectedNavigationItem(mCategoryPosition);
	}


	private void showAllDrivers() {
		if (mDriverAdapter != null) {
			mDriverAdapter.resetAllItems();
		}
	}


	private void showDriversInCategory(String category) {
		if (mDriverAdapter != null) {
			mDriverAdapter.setFilterParam(true);
			mDriverAdapter.getFilter().filter(category);
		}
	}


	public void onEvent(E.DriverContextMenu event) {
		Log.d(tag, "DriverContextMenu received: id " + event.id);
		openDriverSettings(event.id);
	}


	/**
	 * The preference defaults to true, so a confirmation dialog appears unless it has been turned
	 * off; otherwise removal is requested at once by posting PurchaseRemoved.
	 */
	public void onEvent(E.DriverRemovalRequested event) {
		Log.d(tag, "DriverRemovalRequested event received: id " + event.id);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs.getBoolean("askTrialDriverRemoveConfirmation", true)) {
			showRemovalWarning(event.id);
		} else {
			EventBus.getDefault().post(new E.PurchaseRemoved(event.id));
			Toast.makeText(getActivity(), getString(R.string.purchase_removing_notification), Toast.LENGTH_LONG).show();
		}

	}


	/**
	 * EventBus calls this on the main thread; the toast text adds the exception's string form
	 * after the failure message.
	 */
	public void onEventMainThread(E.PurchaseRemovalFailed event) {
		Log.d(tag, "PurchaseRemovalFailed event received: id=" + event.id);
		mHandler.post(() -> Toast.makeText(getActivity(), getString(R.string.failed_purchase_removal_notification) + ": " + event.exception.toString() , Toast.LENGTH_LONG).show());
	}


}
