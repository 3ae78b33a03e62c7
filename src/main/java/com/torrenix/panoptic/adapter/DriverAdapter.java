/*
 * Lists drivers in a filterable list. Each row shows an icon, a name, a summary, a trial mark and
 * a not-configured marker, plus a popup menu that turns the user's choice into EventBus events.
 * The adapter keeps the full driver list alongside the subset currently shown. The inner filter
 * narrows that subset by exact category or by name text and publishes it back. Whether a driver is
 * configured is asked of the registry service each time a row is drawn.
 */
package com.torrenix.panoptic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torrenix.panoptic.DriverRegistryService;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.IconLoader;
import com.torrenix.panoptic.driver.DriverRuntime;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DriverAdapter extends BaseAdapter implements Filterable {

	private static final String tag = "DriverAdapter";
	private static final int LAYOUT_ID = R.layout.lst_driver_item;
	private static final int CONFIGURED_ICON_VIEW_ID = R.id.img_not_configured;
	private static final int DRIVER_ICON_VIEW_ID = R.id.img_driver_icon;
	private static final int DRIVER_NAME_VIEW_ID = R.id.tv_driver_name;
	private static final int DRIVER_SUMMARY_VIEW_ID = R.id.tv_driver_summary;
	private static final int MENU_BUTTON_ID = R.id.btn_menu;

	private Context mContext;
	private DriverRegistryService mService;
	private List<DriverRuntime> mDrivers;
	private List<DriverRuntime> mSearchResults;

	private LayoutInflater mInflater;
	private DriverFilter mFilter;
	
	private String mDefaultCategory;
	
	private boolean mCategoryFiltering = true;

	public DriverAdapter(Context context, DriverRegistryService service, List<DriverRuntime> drivers) {
		mContext = context;
		mService = service;
		// A null list means showing every driver the service returns.
		mDrivers = drivers == null ? mService.getDrivers() : drivers;
		mSearchResults = mDrivers;

		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDefaultCategory = context.getString(R.string.default_driver_category);
	}

	/**
	 * A single loader is shared by every row.
	 */
	private IconLoader mIconLoader = new IconLoader();

	/**
	 * Replaces the list and drops any active filter result.
	 */
	public void update(List<DriverRuntime> items) {
		mDrivers = items;
		mSearchResults = mDrivers;
		notifyDataSetChanged();
	}

	public boolean hasDrivers() {
		return mDrivers.size() != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parentView) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(LAYOUT_ID, parentView, false);
		}

		ImageView driverIcon = (ImageView)v.findViewById(DRIVER_ICON_VIEW_ID);
		TextView nameTv = (TextView)v.findViewById(DRIVER_NAME_VIEW_ID);

		TextView summaryTv = (TextView)v.findViewById(DRIVER_SUMMARY_VIEW_ID);

		ImageView configuredIcon = (ImageView)v.findViewById(CONFIGURED_ICON_VIEW_ID);
		ImageButton menuBtn = (ImageButton)v.findViewById(MENU_BUTTON_ID);
		TextView trialTv = (TextView)v.findViewById(R.id.tv_trial_mark);

		DriverRuntime d = (DriverRuntime)getItem(position);
		mIconLoader.loadBitmap(d.getPackage().getPackageId(), driverIcon, true);
		// Trial packages are recognised by an id ending in "_trial" and show the bare name plus
		// the trial mark. Other packages append the order id, for example "Light Hub: 42".
		if(d.getPackage().getPackageId().endsWith("_trial")) {
			nameTv.setText(d.getPackage().getName());
			trialTv.setVisibility(View.VISIBLE);
		}
		else {
			trialTv.setVisibility(View.GONE);
			nameTv.setText(d.getPackage().getName() + ": " + d.getPackage().getOrderId());
		}
		summaryTv.setText(d.getPackage().getSummary());
		// The not-configured marker appears only for drivers that take arguments and that the
		// service reports as not configured. INVISIBLE keeps the marker's space in the layout.
		if(d.getArgs().size() > 0 && !mService.isDriverConfigured(d.getPackage().getId())) {
			configuredIcon.setVisibility(View.VISIBLE);
		}
		else {
			configuredIcon.setVisibility(View.INVISIBLE);
		}
		// A focusable button inside a list row would take clicks away from the row itself, so
		// focus is switched off.
		menuBtn.setFocusable(false);
		// The package id travels on the tag, so the one shared listener knows which driver's menu
		// was tapped.
		menuBtn.setTag(d.getPackage().getId());
		menuBtn.setOnClickListener(mOnMenuClickListener);

		return v;
	}

	@Override
	public int getCount() {
		return mSearchResults.size();
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public Object getItem(int pos) {
		return mSearchResults.get(pos);
	}

	public void setFilterParam(boolean categoryFiltering) {
		mCategoryFiltering = categoryFiltering;
		//reset mSearchResults
		mSearchResults = mDrivers;
	}
	
	public void resetAllItems() {
		mSearchResults = mDrivers;
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if(mFilter == null) {
			mFilter = new DriverFilter();
		}
		return mFilter;
	}

	public View.OnClickListener mOnMenuClickListener = v -> {
		final String driverId = (String)v.getTag();
		PopupMenu menu = new PopupMenu(mContext, v);
		
		// This takes the text before the first colon; an id with no colon is kept whole. For
		// example, "meter_trial:7" gives "meter_trial".
		final String id = driverId.split(":")[0];
		// An id such as "meter_trial:7" matches and gets the trial menu, where settings posts the
		// full id and remove posts only the prefix. Any other id gets the regular menu, where
		// every item posts the full id.
		if(driverId.matches(".*_trial:\\d+$")) {
			//this is a trial driver
			menu.getMenuInflater().inflate(R.menu.trial_driver_card_context_menu, menu.getMenu());
			menu.setOnMenuItemClickListener(item -> {
				switch(item.getItemId()) {
				case R.id.om_settings:
					EventBus.getDefault().post(new E.DriverContextMenu(driverId));
					break;
				case R.id.om_remove:
					EventBus.getDefault().post(new E.DriverRemovalRequested(id));
					break;
				default:
					break;
				}
				return true;
			});
		}
		else {
			menu.getMenuInflater().inflate(R.menu.driver_card_context_menu, menu.getMenu());
			menu.setOnMenuItemClickListener(item -> {
				EventBus.getDefault().post(new E.DriverContextMenu(driverId));
				return true;
			});
		}
		menu.show();
	};

	/**
	 * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
	 * thread. Only publishResults swaps mSearchResults and requests a redraw.
	 */
	private class DriverFilter extends Filter {

		@Override
		protected void publishResults(CharSequence prefix, Filter.FilterResults results) {
			mSearchResults = (List<DriverRuntime>)results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results;
			// An empty or null prefix restores the full driver list, reading its size while
			// holding that list's lock.
			if (prefix == null || prefix.toString().length() == 0) {
				results = new FilterResults();
				synchronized (mDrivers) {
					results.values = mDrivers;
					results.count = mDrivers.size();
				}
			} else {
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
			List<DriverRuntime> matchList = new ArrayList<DriverRuntime>();

			String filter = namePrefix.toString();
			// The loop scans getCount and getItem, which read the shown results rather than
			// mDrivers, so a second filter narrows the first one's output. Matching is a
			// case-insensitive substring test; for example, "hub" matches "Light Hub".
			for (int i = 0; i < getCount(); i++) {
				DriverRuntime d = (DriverRuntime)getItem(i);
				String name = d.getPackage().getName();
				if (name.toLowerCase(Locale.ENGLISH).contains(filter.toLowerCase(Locale.ENGLISH))) {
					matchList.add(d);
				}
			}

			results.values = matchList;
			results.count = matchList.size();
			return results;
		}
		
		private FilterResults filterByCategory(CharSequence category) {
			FilterResults results = new FilterResults();
			List<DriverRuntime> matchList = new ArrayList<DriverRuntime>();

			// This also scans only the currently shown subset, so a category query applied after a
			// name query keeps drivers that pass both.
			for (int i = 0; i < getCount(); i++) {
				DriverRuntime d = (DriverRuntime)getItem(i);
				String c = d.getPackage().getCategory();
				// An exact, case-sensitive match. A driver with a null category is listed under the
				// default category.
				if(category.equals(c == null ? mDefaultCategory : c)) {
					matchList.add(d);
				}
			}
			
			results.values = matchList;
			results.count = matchList.size();
			return results;
		}

	}
}
