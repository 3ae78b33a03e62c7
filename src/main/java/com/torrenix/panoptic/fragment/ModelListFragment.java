/*
 * A list fragment that narrows a model adapter either by free-text search or by a category picked
 * from the action bar's list navigation. onStart runs the adapter hook first and then rebuilds the
 * category list. setupOptionsMenu is protected and is not called within this class, so the code
 * that builds the menu must call it, and only after mModelAdapter is set when search text is
 * pending. Driver id, category position and search text live in fields and round-trip through the
 * instance-state bundle. Text filtering sets the adapter's filter param to false and category
 * filtering sets it to true; position 0 resets the adapter to all items instead.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.SearchView;

import com.torrenix.panoptic.BinderActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.adapter.BaseModelAdapter;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class ModelListFragment extends ListFragment implements SearchView.OnQueryTextListener, ActionBar.OnNavigationListener {

	private static final String tag = "ModelListFragment";
	
	protected BaseModelAdapter mModelAdapter;
	protected ArrayAdapter<String> mCategoryAdapter;
	protected SearchView mSearchView;
	/**
	 * Passed to the service to fetch categories; in this class it is only restored from the saved
	 * bundle.
	 */
	protected String mDriverId;
	/**
	 * Index into the navigation list, where 0 is the "all items" entry prepended in
	 * setupCategoryFilter.
	 */
	protected int mCategoryPosition = 0;
	/**
	 * Null means no active search; the close listener stores an empty string instead, and only
	 * collapsing the search item resets it to null.
	 */
	protected String mSearchText = null;
	protected static final int MODEL_ARGS_REQUEST_CODE = 100;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.d(tag, "onActivityCreated");
		
		if (savedInstanceState != null) {
			mDriverId = savedInstanceState.getString("driverId");
			mCategoryPosition = savedInstanceState.getInt("categoryPosition");
			mSearchText = savedInstanceState.getString("searchText");
			// Rebuilds the options menu so it can reflect the restored search text.
			getActivity().invalidateOptionsMenu();
		}
		
		setEmptyText(getResources().getString(R.string.no_results_text));
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(tag, "onStart()");
		
		// The adapter must exist before setupCategoryFilter, whose final selection call filters
		// it; showAllModels and showModelsInCategory silently do nothing while it is null.
		setupModelAdapter();
		setupCategoryFilter();
		
		// mSearchView stays null until setupOptionsMenu has run; submitting the query goes through
		// onQueryTextSubmit, which hides the keyboard and reapplies the filter.
		if (mSearchText != null && mSearchView != null) {
			mSearchView.setQuery(mSearchText, true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		Log.d(tag, "onSaveInstanceState");
		
		savedInstanceState.putString("driverId", mDriverId);
		savedInstanceState.putInt("categoryPosition", mCategoryPosition);
		savedInstanceState.putString("searchText", mSearchText);
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void setupOptionsMenu(Menu menu) {
		final MenuItem searchItem = menu.findItem(R.id.om_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setQueryHint(getResources().getString(R.string.search_model_hint));
		
		if (mSearchText != null) {
			Log.d(tag, "setQuery " + mSearchText);
			searchItem.expandActionView();
			mSearchView.setQuery(mSearchText, true);
			// The filter is applied directly as well, rather than relying only on setQuery to fire
			// the listener, which is attached further down.
			mModelAdapter.setFilterParam(false);
			mModelAdapter.getFilter().filter(mSearchText);
		} else {
			searchItem.collapseActionView();
		}

		mSearchView.setOnQueryTextListener(this);
		
		mSearchView.setOnCloseListener(() -> {
				mSearchView.setQuery("", false);
				mSearchText = "";
				return true;
			});
		
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Log.d(tag, "onMenuItemActionCollapse()");
				// Dropping the text and rebuilding the category list reselects mCategoryPosition,
				// so the category filter replaces the text filter.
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
		// Empty text is ignored, so deleting every character keeps the previous filter and the
		// previous mSearchText.
		if (newText.length() != 0) {
			if (mModelAdapter != null) {
				mModelAdapter.setFilterParam(false);
				Log.d(tag, "filter text " + newText);
				mModelAdapter.getFilter().filter(newText);
			}
			
			// Stored even when the adapter is null, so onStart or setupOptionsMenu can apply it
			// later.
			mSearchText = newText;
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String newText) {
		if (newText.length() != 0) {
			// hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			
			// Show matching models
			if (mModelAdapter != null) {
				mModelAdapter.setFilterParam(false);
				mModelAdapter.getFilter().filter(newText);
			}
			
			mSearchText = newText;
		}
		return true;
	}
	
	@Override
	public boolean onNavigationItemSelected(int pos, long id) {
		Log.d(tag, "onNavigationItemSelected at position " + pos);
				
		mCategoryPosition = pos;
		// Position 0 is the "all items" entry, so it resets the adapter instead of filtering by
		// that label.
		if (pos == 0) {
			showAllModels();
		} else {
			showModelsInCategory(mCategoryAdapter.getItem(pos));
		}
		return true;
	}

	/**
	 * The base version only logs and leaves mModelAdapter unassigned.
	 */
	protected void setupModelAdapter() {
		Log.d(tag, "setupModelAdapter");
	}
		
	private void setupCategoryFilter() {
		Log.d(tag, "setupCategoryFilter");
		final ActionBar ab = getActivity().getActionBar();
			
		List<String> categories = new ArrayList<String>();
		categories.add(getResources().getString(R.string.om_all_items_title));
		// Builds a fresh list on every call, whether from onStart or from a search collapse.
		categories.addAll(BinderActivity.getService().getDriverModelCategories(mDriverId));
		
		mCategoryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
		mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ab.setListNavigationCallbacks(mCategoryAdapter, this);
		ab.setSelectedNavigationItem(mCategoryPosition); // Trigger onNavigationItemSelected
	}
	
	public void showAllModels() {
		if (mModelAdapter != null) {
			mModelAdapter.resetAllItems();
		}
	}
	
	public void showModelsInCategory(String category) {
		if (mModelAdapter != null) {
			mModelAdapter.setFilterParam(true);
			mModelAdapter.getFilter().filter(category);
		}
	}
}
