/*
 * Shows the panels in a drag-and-drop list so the user can reorder them. init puts a new
 * DragNDropAdapter over the panel manager's panels and attaches the drop and drag listeners. It
 * runs after the activity is created, at each start, and on each PanelsReordered or PanelModified
 * event received between onStart and onStop. A drop moves the row in the adapter, then asks the
 * panel manager to reorder by the two panel ids.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.dragndroplist.DragListener;
import com.torrenix.panoptic.dragndroplist.DragNDropAdapter;
import com.torrenix.panoptic.dragndroplist.DragNDropListView;
import com.torrenix.panoptic.dragndroplist.DropListener;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class SortPanelsFragment extends ListFragment  {
	private static final String tag = "SortPanelsFragment";

	private DragNDropListView mListView;

	public static SortPanelsFragment newInstance() {
		return new SortPanelsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View root = inflater.inflate(R.layout.frg_sort_panels, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		// set up action bar
		ActionBar ab = getActivity().getActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(getResources().getString(R.string.frg_sort_panels_title));
		init();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart()");
		init();
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(tag, "onStop()");
		EventBus.getDefault().unregister(this);
	}

	private void init() {
		// The cast requires the layout's list view to be a DragNDropListView.
		mListView = (DragNDropListView) getListView();
		if (mListView != null) {
			Log.d(tag, "init");
			// Each call builds a new adapter from the manager's current panels, so the rows follow
			// the manager after a reorder or an edit.
			mListView.setAdapter(new DragNDropAdapter(getActivity(), App.getPanelManager().getPanels()));
			mListView.setDropListener(mDropListener);
			mListView.setDragListener(mDragListener);
		}
	}

	/**
	 * from and to are row positions; e.g. dragging row 3 onto row 0 reorders using the ids that
	 * were at rows 3 and 0.
	 */
	private DropListener mDropListener = (from, to) -> {
		Log.d(tag, "onDrop: from=" + from + " to=" + to);
		DragNDropAdapter adapter = (DragNDropAdapter) mListView.getAdapter();
		// The ids are read before adapter.onDrop, at the positions the user dragged between.
		String panelFrom = adapter.getItem(from).id;
		String panelTo = adapter.getItem(to).id;
		adapter.onDrop(from, to);
		App.getPanelManager().reorder(panelFrom, panelTo);
	};

	private DragListener mDragListener = new DragListener() {
		// Holds the row colour read in onStartDrag, so onStopDrag can restore it.
		int defaultBackgroundColor;

		public void onDrag(int x, int y, ListView listView) {}

		public void onStartDrag(View itemView) {
			// The dragged row is hidden and tinted here; onStopDrag undoes each of these changes.
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(getResources().getColor(R.color.transparent_blue));
			ImageView iv = (ImageView)itemView.findViewById(R.id.img_dragndrop);
			// Rows without an img_dragndrop view skip hiding the handle image.
			if(iv!=null)
				iv.setVisibility(View.INVISIBLE);
		}

		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.img_dragndrop);
			if(iv!=null)
				iv.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Delivered by EventBus on the posting thread, whereas PanelModified is delivered on the main
	 * thread.
	 */
	public void onEvent(E.PanelsReordered e) {
		Log.d(tag, "PanelReordered event received");
		init();
	}

	public void onEventMainThread(E.PanelModified e) {
		Log.d(tag, "PanelModified event received");
		init();
	}

}
