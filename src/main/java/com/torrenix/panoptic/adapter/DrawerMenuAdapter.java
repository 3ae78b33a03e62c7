/*
 * Drives the navigation drawer's two-level menu. It uses one set of four groups in control mode
 * and another in edit mode, chosen once at construction. Only group 0 has children: the panel
 * manager's published panels in control mode, and all panels in edit mode. Child rows read that
 * list by index each time they are drawn. Positions stored by setSelectedGroup and
 * setSelectedChild are drawn as a highlight overlay on the matching row.
 */
package com.torrenix.panoptic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;

public class DrawerMenuAdapter extends BaseExpandableListAdapter {

	public static final String tag = "DrawerMenuAdapter";

	public static final int CONTROL_PANELS_GROUP_POSITION = 0;
	public static final int DRIVERS_GROUP_POSITION = 1;
	public static final int PANOPTIC_STORE_GROUP_POSITION = 2;
	public static final int EDIT_MODE_GROUP_POSITION = 3;

	/**
	 * Edit mode places finish editing, sort and create panel at the end. With
	 * EDIT_MODE_GROUP_POSITION equal to 3, these are positions 3, 2 and 1, which matches the order
	 * of EDITMODE_GROUP_ICONS.
	 */
	public static final int FINISH_EDITING_GROUP_POSITION = EDIT_MODE_GROUP_POSITION;
	public static final int SORT_PANELS_GROUP_POSITION = FINISH_EDITING_GROUP_POSITION - 1;
	public static final int CREATE_PANEL_GROUP_POSITION = FINISH_EDITING_GROUP_POSITION - 2;

	public static final int CONTROL_GROUP_NAMES = R.array.panoptic_drawer_menu_items;
	/**
	 * The group count is taken from the icon arrays' length. Each string array named here
	 * therefore needs at least as many entries as its icon array, since getGroupView indexes both
	 * by position.
	 */
	public static final int[] CONTROL_GROUP_ICONS = {
		R.drawable.ic_drawer_menu_panels, 
		R.drawable.ic_drawer_menu_drivers,
		R.drawable.ic_drawer_menu_store,
		R.drawable.ic_drawer_menu_edit
	};
	
	public static final int EDITMODE_GROUP_NAMES = R.array.edit_mode_drawer_menu_items;
	public static final int[] EDITMODE_GROUP_ICONS = {
		R.drawable.ic_drawer_menu_panels_grayscale, 
		R.drawable.ic_menu_add, 
		R.drawable.ic_drawer_menu_sort, 
		R.drawable.ic_drawer_menu_control_mode
	};

	private LayoutInflater mInflater;
	
	private boolean mControlMode;
	
	private int mSelectedGroupPos = 0;
	
	private int mSelectedChildPos = 0;

	public DrawerMenuAdapter(Context context, boolean controlMode) {
		mControlMode = controlMode;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getGroupCount() {
		return mControlMode ? CONTROL_GROUP_ICONS.length : EDITMODE_GROUP_ICONS.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Only group 0 can return children. Every other group reports zero and acts as a plain
		// menu entry.
		int count = 0;
		if(mControlMode) {
			if(groupPosition == CONTROL_PANELS_GROUP_POSITION) {
				count = App.getPanelManager().getPublishedPanels().size();
			}
		}
		else {
			if(groupPosition == CONTROL_PANELS_GROUP_POSITION) {
				count = App.getPanelManager().getPanels().size();
			}
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null) {
			view = mInflater.inflate(R.layout.lst_drawer_menu_group_item, null);
		}
		View vOverlay = view.findViewById(R.id.v_group_overlay);
		ImageView imgIcon = (ImageView)view.findViewById(R.id.img_icon);
		ImageView imgExpand = (ImageView)view.findViewById(R.id.img_expand);
		TextView textView = (TextView)view.findViewById(R.id.tv_group_name);
		// The selected group's overlay shows only while that group is collapsed.
		vOverlay.setVisibility(mSelectedGroupPos == groupPosition && !isExpanded ? View.VISIBLE : View.INVISIBLE);
		textView.setText(textView.getContext().getResources()
				.getStringArray(mControlMode ? CONTROL_GROUP_NAMES : EDITMODE_GROUP_NAMES)[groupPosition]);
		imgIcon.setImageResource(mControlMode ? CONTROL_GROUP_ICONS[groupPosition] 
				: EDITMODE_GROUP_ICONS[groupPosition]);
		// The expand arrow appears only when the group has children. That means only group 0, and
		// only when its panel list is non-empty.
		imgExpand.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.INVISIBLE);
		imgExpand.setImageResource(isExpanded ? R.drawable.ic_menu_collapse : R.drawable.ic_menu_expand);
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		if(view == null) {
			view = mInflater.inflate(R.layout.lst_drawer_menu_child_item, null);
		}
		View vOverlay = view.findViewById(R.id.v_child_overlay);
		TextView textView = (TextView)view.findViewById(R.id.tv_panel_name);
		// A child is highlighted only when both stored positions match. Calling setSelectedGroup
		// with another group hides the child highlight but keeps mSelectedChildPos as it was.
		vOverlay.setVisibility(mSelectedGroupPos == groupPosition && mSelectedChildPos == childPosition
 				? View.VISIBLE : View.INVISIBLE);
		// This must read the same list that getChildrenCount used for this mode, so that
		// childPosition stays within that list's size.
		if(mControlMode) {
			textView.setText(App.getPanelManager().getPublishedPanels().get(childPosition).getName());
		}
		else {
			textView.setText(App.getPanelManager().getPanels().get(childPosition).getName());
		}
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Rebinds all rows so the overlay moves to the new group.
	 */
	public void setSelectedGroup(int pos) {
		mSelectedGroupPos = pos;
		notifyDataSetChanged();
	}
	
	public void setSelectedChild(int groupPos, int childPos) {
		mSelectedGroupPos = groupPos;
		mSelectedChildPos = childPos;
		notifyDataSetChanged();
	}
}
