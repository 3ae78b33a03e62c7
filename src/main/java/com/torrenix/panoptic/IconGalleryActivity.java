/*
 * Shows every icon from the app's icon manager in a grid, each drawn as its unicode text in its
 * own typeface, and returns the tapped icon to the caller. The caller must pass a panel id, a
 * widget id or both, or the activity finishes at once. Those ids are echoed back in the RESULT_OK
 * intent together with the icon's font id and unicode string, so the caller knows what to update.
 * The first visible grid position is saved across recreation and reapplied in onResume.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import trikita.log.Log;

public class IconGalleryActivity extends BinderActivity implements AdapterView.OnItemClickListener {
	private static final String tag = "IconGalleryActivity";
	
	private GridView mGallery;
	private String mPanelId;
	private String mWidgetId;
	/**
	 * First visible grid position, restored by onRestoreInstanceState and applied in onResume. 0
	 * shows the grid from the top.
	 */
	private int mScrollPosition = 0;
	
	@Override
	protected void serviceConnected() {
	}	
	
	@Override
	protected void onResumeFinished() {
	}

	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.d(tag, "onCreate()");
		super.onCreate(savedInstanceState);

		mPanelId = this.getIntent().getStringExtra("panelId");
		mWidgetId = this.getIntent().getStringExtra("widgetId");
		// Only both ids missing ends the activity; either one alone is enough to show the gallery.
		if (mPanelId == null && mWidgetId == null) {
			Log.d(tag, "panelId " + mPanelId);
			Log.d(tag, "widgetId " + mWidgetId);
			finish();
		} else {
			this.setContentView(R.layout.act_icon_gallery);
			final ActionBar ab = getActionBar();
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(getIntent().getStringExtra("widgetName") + " " + getResources().getString(R.string.icon_gallery_activity_title));

			mGallery = (GridView) findViewById(R.id.grd_icons);
			final WidgetIconAdapter adapter = new WidgetIconAdapter(App.getIconManager().getIcons());
			mGallery.setAdapter(adapter);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		
		// onRestoreInstanceState runs before onResume, so a restored position is already in place
		// here.
		mGallery.setSelection(mScrollPosition);
		mGallery.setOnItemClickListener(this);
	}


	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState()");
		savedInstanceState.putString("panelId", mPanelId);
		savedInstanceState.putString("widgetId", mWidgetId);
		// Reads the live first visible position rather than mScrollPosition, so scrolling done
		// since the last restore is kept.
		savedInstanceState.putInt("scrollPosition", mGallery.getFirstVisiblePosition());
		super.onSaveInstanceState(savedInstanceState);
	}

	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(tag, "onRestoreInstanceState()");
		mPanelId = savedInstanceState.getString("panelId");
		mWidgetId = savedInstanceState.getString("widgetId");
		mScrollPosition = savedInstanceState.getInt("scrollPosition");
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean handled;
		// Finishing without setResult leaves the caller with RESULT_CANCELED and no icon.
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	public class WidgetIconAdapter extends ArrayAdapter<WidgetIconManager.Icon> {
		private static final String tag = "WidgetIconAdapter";
		private static final int LAYOUT_ID = R.layout.grd_widget_icons_item;
		private static final int WIDGET_ICON_VIEW_ID = R.id.tv_icon;

		private final LayoutInflater mInflater;
		private final float mTextSize;

		
		public WidgetIconAdapter(List<WidgetIconManager.Icon> items) {
			super(IconGalleryActivity.this, LAYOUT_ID, items);
			this.mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			final Resources res = getResources();

			// calculate proper textsize
			final TextView tv = new TextView(IconGalleryActivity.this);
			// Sizing measures with item 0's typeface and item 14's unicode string, so the icon
			// list needs at least 15 entries or getItem throws.
			tv.setTypeface(getItem(0).getTypeface());
			float textSize = res.getDimension(R.dimen.default_text_size);
			int textWidth;
			final int viewWidth = (int) res.getDimension(R.dimen.widget_icon_size);
			// The do-while tries the starting size at least once, measures, then bumps the size by
			// 1. Example: with viewWidth 100, the threshold is 80; if size 20 measures 78 and size
			// 21 measures 82, the loop exits holding 22.
			do {
				tv.setTextSize(textSize);
				textWidth = (int) tv.getPaint().measureText(getItem(14).getUnicode());
				textSize = textSize + 1;
			} while (textWidth < (int) (viewWidth * .8f)); // grow until the text takes about 80% of viewWidth
			// Undoes the final increment, so the example above yields 21, the size whose
			// measurement ended the loop.
			mTextSize = textSize - 1;			
		}

		
		@Override
		public View getView(final int position, final View reuseView, final ViewGroup parentView) {
			// The GridView passes back recycled cells. Text, typeface and size are all reset
			// below, so nothing from a previous icon remains.
			View v = reuseView;

			// Inflate views if they do not exist
			if (v == null) {
				v = mInflater.inflate(LAYOUT_ID, parentView, false);
			}

			// Bind the icon at this position to the TextView
			final TextView tv = (TextView) v.findViewById(WIDGET_ICON_VIEW_ID);
			final WidgetIconManager.Icon icon = getItem(position);
			tv.setText(icon.getUnicode());
			tv.setTypeface(icon.getTypeface());
			tv.setTextSize(mTextSize);

			return v;
		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// panelId and widgetId echo what the caller sent, and either may be null. The font id and
		// unicode string identify the chosen icon.
		final WidgetIconManager.Icon icon = (WidgetIconManager.Icon) (parent.getItemAtPosition(position));
		final Intent intent = new Intent();
		intent.putExtra("panelId", mPanelId);
		intent.putExtra("widgetId", mWidgetId);
		intent.putExtra("font", icon.getFontId());
		intent.putExtra("unicode", icon.getUnicode());

		setResult(RESULT_OK, intent);
		finish();
	}

}
