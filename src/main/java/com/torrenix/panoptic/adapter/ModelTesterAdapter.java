/*
 * Lists models for testing, and each row shows the model's name, a set-arguments button when the
 * model takes arguments, and a live view produced by that model's binder. Binders are created once
 * in the constructor and kept beside their models as entries. getView recycles a row by unbinding
 * the binder stored as the row's tag and removing the view tagged with BOUND_VIEW_ID, then loads
 * the stored arguments from the driver registry and binds again. The filter unbinds every binder
 * before it matches by category or by name, and publishResults replaces mSearchResults. Button
 * clicks pass the model id to the registered OnSetArgsListener.
 */
package com.torrenix.panoptic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.viewbinder.BaseViewBinder;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModelTesterAdapter extends BaseModelAdapter {

	private static final String tag = ModelTesterAdapter.class.getSimpleName();

	public interface OnSetArgsListener {
		public void onSetArgsClick(String id);
	}

	/**
	 * Marks the binder's view inside a row so that a recycled row can find and remove it.
	 * findViewWithTag compares tags with equals, so any Integer with this value matches.
	 */
	private static final Integer BOUND_VIEW_ID = 0xDEADF00D;

	private ModelFilter mFilter;
	private OnSetArgsListener mCallback;

	private String mDriverId;

	/**
	 * mSearchResults starts as the same list object as mItems, so the unfiltered state and the
	 * full list are one list.
	 */
	public ModelTesterAdapter(Context context, String driverId, List<Model> items) {
		super(context);
		mDriverId = driverId;
		mItems = new ArrayList<>();
		for (Model m : items) {
			Map.Entry<Model, BaseViewBinder> e = new AbstractMap.SimpleEntry<>(m, BaseViewBinder.Factory.create(context, m));
			mItems.add(e);
		}
		mSearchResults = mItems;
	}

	/**
	 * Unbinds every binder, including those with no visible row. Filtering calls this before the
	 * results change, so that no binder stays attached to a row that may then show another model.
	 */
	public void detachViews() {
		// Unbind views
		for(int i = 0; i < mItems.size(); i++) {
			Map.Entry<Model, BaseViewBinder> e = (Map.Entry<Model, BaseViewBinder>) mItems.get(i);
			e.getValue().unbind();
		}
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parentView) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.lst_model_tester_item, parentView, false);
		} else {
			// Unbind the view from the binder
			BaseViewBinder b = (BaseViewBinder) v.getTag();
			b.unbind();
			// Remove the view itself
			View boundView = v.findViewWithTag(BOUND_VIEW_ID);
			if (boundView != null) {
				((ViewGroup) boundView.getParent()).removeView(boundView);
			}
		}

		Map.Entry<Model, BaseViewBinder> e = (Map.Entry<Model, BaseViewBinder>) getItem(pos);
		Model m = e.getKey();

		TextView tv = (TextView) v.findViewById(R.id.tv_name);
		tv.setText(m.getName());

		Button btn = (Button) v.findViewById(R.id.btn_set_args);
		if (m.hasArgs()) {
			btn.setVisibility(View.VISIBLE);
			// The model is stored on the button so that the one shared click listener knows which
			// row was tapped. Hidden buttons get a null tag instead, so they hold no model from an
			// earlier row.
			btn.setTag(m);
			btn.setOnClickListener(mOnSetArgsListener);
		} else {
			btn.setVisibility(View.GONE);
			btn.setTag(null);
		}

		BaseViewBinder b = e.getValue();

		// The arguments are reloaded on every getView, so values saved through the set-arguments
		// flow show the next time the row is drawn.
		Object[] marshalledArgs = App.getDriverRegistry().loadModelArgs(mDriverId, m.getId());
		b.setArgs(marshalledArgs);

		View boundView = b.bind();
		boundView.setTag(BOUND_VIEW_ID);

		ViewGroup parent = (ViewGroup) tv.getParent();
		parent.addView(boundView, 1);  // After the name

		// Set before returning, so a later recycle of this row can unbind this binder.
		v.setTag(b);  // Store it so that we can detach from events.  Saves searching recursivly
		return v;
	}

	public void setOnSetArgsListener(OnSetArgsListener l) {
		mCallback = l;
	}

	private View.OnClickListener mOnSetArgsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only buttons of models with arguments get this listener, and each of them is tagged
			// with its Model.
			Model m = (Model) v.getTag();
			if (mCallback != null) {
				mCallback.onSetArgsClick(m.getId());
			}
		}
	};

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ModelFilter();
		}
		return mFilter;
	}

	private class ModelFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			// Android's Filter runs performFiltering on a worker thread, so the unbinding happens
			// there too.
			detachViews();

			FilterResults results;

			// A null or empty prefix returns the full mItems list, which restores the unfiltered
			// view.
			if (prefix == null || prefix.toString().length() == 0) {
				results = new FilterResults();
				synchronized (mItems) {
					results.values = mItems;
					results.count = mItems.size();
				}
			} else {
				// mCategoryFiltering comes from the base class and decides whether the prefix is
				// read as a category or as part of a name.
				if (mCategoryFiltering) {
					results = filterByCategory(prefix);
				} else {
					results = filterByName(prefix);
				}
			}
			return results;
		}

		private FilterResults filterByName(CharSequence namePrefix) {
			FilterResults results = new FilterResults();
			final List<Map.Entry<Model, BaseViewBinder>> matchList = new ArrayList<>();
			String filter = namePrefix.toString();
			// Walks the adapter's items through getCount and getItem rather than reading mItems
			// directly. Matching is a substring test without regard to case, using English locale
			// rules, so "temp" matches "CPU Temperature".
			for (int i = 0; i < getCount(); i++) {
				Map.Entry<Model, BaseViewBinder> e = (Map.Entry<Model, BaseViewBinder>) getItem(i);
				Model m = e.getKey();
				String name = m.getName();
				if (name.toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))) {
					matchList.add(e);
				}
			}
			results.values = matchList;
			results.count = matchList.size();
			return results;
		}

		private FilterResults filterByCategory(CharSequence category) {
			FilterResults results = new FilterResults();
			final List<Map.Entry<Model, BaseViewBinder>> matchList = new ArrayList<>();
			for (int i = 0; i < getCount(); i++) {
				Map.Entry<Model, BaseViewBinder> e = (Map.Entry<Model, BaseViewBinder>) getItem(i);
				Model model = e.getKey();
				String modelCategory = model.getCategory();
				// Models with no category count as mDefaultCategory, so filtering by the default
				// category picks them up. Otherwise the category must match exactly.
				if (modelCategory == null) {
					modelCategory = mDefaultCategory;
				}
				if (category.equals(modelCategory)) {
					matchList.add(e);
				}
			}
			results.values = matchList;
			results.count = matchList.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence prefix, FilterResults results) {
			mSearchResults = (List<Map.Entry<Model, BaseViewBinder>>) results.values;
			notifyDataSetChanged();
		}
	}
}
