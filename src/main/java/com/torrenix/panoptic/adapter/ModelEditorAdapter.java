/*
 * Shows models in a list with their name, an optional description and a marker for models that
 * take arguments, built on BaseModelAdapter's shared item and result lists. An empty query
 * restores every model. Any other query narrows the shown models either by exact, case-sensitive
 * category or by case-insensitive name substring, depending on mCategoryFiltering.
 */
package com.torrenix.panoptic.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenix.panoptic.R;
import com.torrenix.panoptic.driver.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ModelEditorAdapter extends BaseModelAdapter {

	private static final String tag = "ModelEditorAdapter";

	private ModelFilter mFilter;
	
	public ModelEditorAdapter(Context context, List<Model> models) {
		super(context);
		// Both fields start as the same list object, so the first filter pass scans every model.
		mItems = models;
		mSearchResults = mItems;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.lst_model_item, parentView, false);
		}
		
		Model m = (Model)getItem(position);
		
		TextView tv = (TextView)v.findViewById(R.id.tv_name);
		tv.setText(m.getName());
		
		TextView summaryTv = (TextView)v.findViewById(R.id.tv_summary);
		// An empty description hides the summary with GONE, so the row collapses to the name
		// alone.
		if(m.getDescription().length() > 0) {
			summaryTv.setText(m.getDescription());
			summaryTv.setVisibility(View.VISIBLE);
		}
		else {
			summaryTv.setVisibility(View.GONE);
		}
		
		ImageView img = (ImageView)v.findViewById(R.id.icon);
		// The icon marks models that have arguments.
		if(m.hasArgs()) {
			img.setVisibility(View.VISIBLE);
		}
		else {
			img.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public Filter getFilter() {
		if(mFilter == null) {
			mFilter = new ModelFilter();
		}
		return mFilter;
	}

	
	private class ModelFilter extends Filter {

		@Override
		protected void publishResults(CharSequence prefix, Filter.FilterResults results) {
			// Replaces the shown subset on the UI thread. The cast holds because performFiltering
			// always stores a list of models in values.
			mSearchResults = (List<Model>)results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results;
			if (prefix == null || prefix.toString().length() == 0) {
				results = new FilterResults();
				synchronized (mItems) {
					results.values = mItems;
					results.count = mItems.size();
				}
			} 
			else {
				if(mCategoryFiltering) {
					results = filterByCategory(prefix);
				}
				else {					
					results = filterByName(prefix);
				}
			}
			return results;
		}
		
		
		private FilterResults filterByName(CharSequence namePrefix) {
			FilterResults results = new FilterResults();
			List<Model> matchList = new ArrayList<Model>();

			String filter = namePrefix.toString();
			// Like filterByCategory, this loops over the current results, so filters stack until
			// setFilterParam or resetAllItems restores mItems. For example, "temp" matches "Room
			// Temperature".
			for (int i = 0; i < getCount(); i++) {
				Model m = (Model)getItem(i);
				String name = m.getName();
				if (name.toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))) {
					matchList.add(m);
				}
			}

			results.values = matchList;
			results.count = matchList.size();
			return results;
		}
		
		private FilterResults filterByCategory(CharSequence category) {
			FilterResults results = new FilterResults();
			List<Model> matchList = new ArrayList<Model>();

			for (int i = 0; i < getCount(); i++) {
				Model model = (Model)getItem(i);
				String modelCategory = model.getCategory();
				
				// A null category counts as the default category, so a query equal to that string
				// also lists models that have no category.
				if(modelCategory == null) modelCategory = mDefaultCategory;
				
				if(category.equals(modelCategory)) {
					matchList.add(model);
				}
			}
			
			results.values = matchList;
			results.count = matchList.size();
			return results;
		}

	}		
}
