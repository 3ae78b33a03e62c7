/*
 * Backs a list view with panel configs, showing each config's name in one row, and acts as the
 * drop callback that reorders them. The caller's list object is kept and changed in place.
 */
package com.torrenix.panoptic.dragndroplist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.PanelConfig;

import java.util.List;

public class DragNDropAdapter extends BaseAdapter implements DropListener {
	
	@SuppressWarnings("unused")
	private static final String tag = "DragNDropAdapter";

    private LayoutInflater mInflater;

    private List<PanelConfig> mValues;

    public DragNDropAdapter(Context context,
			List<PanelConfig> content) {

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mValues = content;
    }

    public int getCount() {
        return mValues.size();
    }

    public PanelConfig getItem(int position) {
        return mValues.get(position);
    }

    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when it is moved.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parentView) {
        View v = convertView;

        // A row is inflated only when no recycled view is passed in; a reused row only gets its
        // text replaced.
        if (v == null) {
        	v = mInflater.inflate(R.layout.lst_sort_panel_item, parentView, false);
        }

        TextView tv = (TextView)v.findViewById(R.id.tv_name);
        tv.setText(this.getItem(position).getName());

        return v;
    }

	/**
	 * The item is removed first, so to counts in the shortened list: for [A,B,C,D], onDrop(0,2)
	 * gives [B,C,A,D].
	 */
	public void onDrop(int from, int to) {
		PanelConfig temp = mValues.get(from);
		mValues.remove(from);
		mValues.add(to, temp);
	}
}
