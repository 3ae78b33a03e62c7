/*
 * Lists products and opens a ProductActivity screen for the one tapped. The list is kept as JSON
 * under "products" in the private "store" preferences. onStart reads it into mProducts and builds
 * a new ProductAdapter, and onStop writes it back. A ProductsUpdated event replaces the list,
 * saves it and pushes it into the adapter. The fragment stays registered on the event bus from
 * attach to detach. A tap sends the product, and its trial if the adapter has one, as JSON extras.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.ProductActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.adapter.ProductAdapter;
import com.torrenix.panoptic.iab.Product;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import trikita.log.Log;

public class ProductListFragment extends ListFragment {
	private static final String STORE_PREFS_NAME = "store";
	private static final String tag = "ProductListFragment";
	
	/**
	 * Shared by every call of newInstance: after the first call, the same fragment object is
	 * returned each time.
	 */
	private static ProductListFragment mInstance = null;

	private SharedPreferences mPrefs;
	private Gson gson = new Gson();
	/**
	 * Created on the thread that constructs the fragment; runnables posted to it run on that
	 * thread's looper.
	 */
	private Handler mHandler = new Handler();

	private List<Product> mProducts;

	public static ProductListFragment newInstance() {
		if (mInstance == null)
			mInstance = new ProductListFragment();
		return mInstance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View root = inflater.inflate(R.layout.frg_store_list, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated()");
		if (savedInstanceState != null) {
			Log.d(tag, "restore state");
		}
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart(): " + this);
		// set up action bar
		ActionBar ab = getActivity().getActionBar();
		ab.setDisplayShowTitleEnabled(true);
		// Read data
		mPrefs = getActivity().getSharedPreferences(STORE_PREFS_NAME, Context.MODE_PRIVATE);
		// With nothing saved, the default "[]" parses to an empty array, so the list starts empty
		// rather than null.
		String products = mPrefs.getString("products", "[]");
		List<Product> items = Arrays.asList(gson.fromJson(products, Product[].class));
		// Copied into an ArrayList because Arrays.asList returns a fixed-size view over the parsed
		// array.
		mProducts = new ArrayList<>(items);
		setupAdapter();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(tag, "onStop()");
		if (mProducts != null) {
			// save products in shared prefs
			mPrefs.edit().putString("products", gson.toJson(mProducts)).commit();
		}
		// onStart makes a new adapter, so this one leaves the event bus.
		EventBus.getDefault().unregister(getListAdapter());
	}

	public void setupAdapter() {
		Log.d(tag, "setupAdapter");
		setListAdapter(new ProductAdapter(getActivity(), mProducts));
	}

	@Override
	public void onListItemClick(ListView lv, View v, int pos, long id) {
		Log.d(tag, "onListItemClick(): pos=" + pos);
		Gson gson = new Gson();
		ProductAdapter adapter = (ProductAdapter) lv.getAdapter();
		Product p = adapter.getItem(pos);
		// The product and optional trial travel as JSON strings under "product" and "trial"; the
		// "trial" extra is absent when the adapter has no trial for p.sku.
		Intent intent = new Intent(getActivity(), ProductActivity.class);
		// if trial is available
		if (adapter.hasTrial(p.sku))
			intent.putExtra("trial", gson.toJson(adapter.getTrial(p.sku)));
		intent.putExtra("product", gson.toJson(p));
		getActivity().startActivity(intent);
	}

	public void onEventMainThread(E.ProductsUpdated e) {
		Log.d(tag, "ProductsUpdated event received");
		// Posting defers the update until after the current event delivery returns, then runs it
		// on the handler's thread.
		mHandler.post(() -> {
			// On failure only the exception is logged; mProducts, the saved JSON and the adapter
			// keep the previous list.
			if (e.exception != null) 
				Log.d(tag, "exception: " + e.exception);
			else {
				List<Product> items = Arrays.asList(e.products);
				mProducts = new ArrayList<>(items);
				// Saved at once, so that onStart after a stop reads this list and not an older one.
				mPrefs.edit().putString("products", gson.toJson(mProducts)).commit();
				((ProductAdapter) getListAdapter()).setItems(mProducts);
			}
		});
	}

}
