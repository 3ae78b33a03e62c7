/*
 * Abstract base for filterable model lists. Subclasses fill mItems and supply row views and a
 * Filter. This class serves count and items from mSearchResults, the subset currently shown.
 * Filters read that subset, so setFilterParam and resetAllItems point it back at the full list
 * before a fresh pass.
 */
package com.torrenix.panoptic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.torrenix.panoptic.R;

import java.util.List;

public abstract class BaseModelAdapter extends BaseAdapter implements Filterable {

	protected List mItems;
	/**
	 * Rows currently shown. This is the mItems object itself until a filter publishes a narrower
	 * list.
	 */
	protected List mSearchResults;

	protected boolean mCategoryFiltering = true;
	
	protected String mDefaultCategory;
	
	protected LayoutInflater mInflater;

	public BaseModelAdapter(Context c) {
		mDefaultCategory = c.getString(R.string.default_model_category);
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mSearchResults.size();
	}

	@Override
	public Object getItem(int pos) {
		return mSearchResults.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	/**
	 * Switches between category and name matching and restores the full list. No redraw is
	 * requested here; the list changes on screen once a filter publishes.
	 */
	public void setFilterParam(boolean categoryFiltering) {
		mCategoryFiltering = categoryFiltering;
		//reset mSearchResults
		mSearchResults = mItems;
	}
	
	public void resetAllItems() {
		mSearchResults = mItems;
		notifyDataSetChanged();
	}

	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);

	@Override
	public abstract Filter getFilter();

}
