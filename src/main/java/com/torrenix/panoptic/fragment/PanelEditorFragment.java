/*
 * Edits one panel, identified by panelId, on an EditorCanvas, and adds options-menu actions plus a
 * copy/paste toolbar. Between onAttach and onDetach it is registered on the default EventBus,
 * where it updates the title on panel changes and removes widgets on removal events. The canvas
 * reports copy and remove actions back through onCopy and onRemove. init binds views once per
 * instance and is called from both onActivityCreated and onStart, so whichever call first finds a
 * view does the work. Panel or widget removal opens a confirmation dialog unless a preference
 * turns asking off, in which case it acts directly.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.EditorCanvas;
import com.torrenix.panoptic.R;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class PanelEditorFragment extends Fragment implements EditorCanvas.OnEditorEventListener {
	
	private static final String tag = "PanelEditorFragment";

	private String mPanelId;
	private EditorCanvas mCanvas;
	private View mToolBar;
	/**
	 * Set by the first init that finds a view and never reset, so views and listeners are bound
	 * only once per fragment instance.
	 */
	private boolean mFirstInit;
	/**
	 * When false, onPrepareOptionsMenu leaves the menu empty; the flag survives recreation through
	 * the bundle.
	 */
	private boolean mMenuEnabled = true;
	
	public static PanelEditorFragment newInstance(String panelId) {
		PanelEditorFragment f = new PanelEditorFragment();
		
        Bundle bundle = new Bundle(1);
        bundle.putString("panelId", panelId);
        f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPanelId = getArguments().getString("panelId");
		
		// Without this, the framework does not call onPrepareOptionsMenu or onOptionsItemSelected
		// on this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View layout = inflater.inflate(R.layout.frg_panel_editor, container, false);
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		Log.d(tag, "onActivityCreated");
		
		super.onActivityCreated(savedInstanceState);
		
		// Restore saved state
		if (savedInstanceState != null) {
			mPanelId = savedInstanceState.getString("panelId");
			mMenuEnabled = savedInstanceState.getBoolean("menuEnabled");
		}
		
		// The view from onCreateView exists by now, so this call normally does the one-time
		// binding.
		init();
		
		final ActionBar ab = getActivity().getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		ab.setDisplayShowTitleEnabled(true);
		// Unlike onEventMainThread, this assumes the panel manager still holds mPanelId.
		ab.setTitle(App.getPanelManager().get(mPanelId).getName());

		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(tag, "onStart()");
		// Does nothing once onActivityCreated has already initialised.
		init();
	}
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		
		Log.d(tag, "onAttach()");
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		Log.d(tag, "onDetach()");
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		Log.d(tag, "onSaveInstanceState");
		
		savedInstanceState.putString("panelId", mPanelId);
		savedInstanceState.putBoolean("menuEnabled", mMenuEnabled);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		Log.d(tag, "onPrepareOptionsMenu");
		
		// Clearing on every preparation is what empties the menu when it is disabled; the items
		// are inflated here, not in onCreateOptionsMenu.
		menu.clear();
		if (mMenuEnabled) {
			getActivity().getMenuInflater().inflate(R.menu.edit_mode_options_menu, menu);
			MenuItem item = menu.findItem(R.id.om_panel_settings);
			// Title is the panel name, a space, then the settings string, for example "Kitchen
			// Settings".
			item.setTitle(App.getPanelManager().get(mPanelId).getName() + " " + getResources().getString(R.string.om_settings_title));
			super.onPrepareOptionsMenu(menu);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Log.d(tag, "onOptionsItemSelected");
		
		// Handle item selection
		boolean consumed = true;
        switch (item.getItemId()) {
        	case R.id.om_add_widget:
        		openAddWidgetDialog();
        		break;
        	case R.id.om_snap_to_grid:
	        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		SharedPreferences.Editor editor = preferences.edit();
        		// A missing key counts as off, so the first toggle turns snapping on; a stored
        		// true writes false and tells the canvas false.
        		if (preferences.contains("snapToGrid")) {
        			boolean snap = preferences.getBoolean("snapToGrid", false);
        			editor.putBoolean("snapToGrid", !snap);
    				mCanvas.setSnap(!snap);
        		} else {
        			editor.putBoolean("snapToGrid", true);
    				mCanvas.setSnap(true);
        		}
	    		editor.commit();
	    		break;
        	case R.id.om_panel_settings:
        		openPanelSettingsDialog();
        		break;
        	case R.id.om_remove:
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        		// Defaults to true, so the dialog appears unless the preference was explicitly
        		// stored as false.
        		boolean askRemovePanelConfirmation = prefs.getBoolean("askPanelRemoveConfirmation", true);
        		if (askRemovePanelConfirmation) {
        			openRemoveConfirmDialog(true, false);
        		} else {
        			App.getPanelManager().remove(mPanelId);
        		}
        		break;
            default:
            	consumed = super.onOptionsItemSelected(item);
        }
		return consumed;
	}
	
	private void openAddWidgetDialog() {
		AddWidgetFragment fragment = AddWidgetFragment.newInstance(mPanelId);
		fragment.show(getActivity().getFragmentManager(), "add_widget");
	}
	
	private void openPanelSettingsDialog() {
		PanelSettingsFragment fragment = PanelSettingsFragment.newInstance(mPanelId, App.getPanelManager().get(mPanelId).getName(), App.getPanelManager().get(mPanelId).isPublished());
		fragment.show(getActivity().getFragmentManager(), "panel_settings");
	}
	
	private void openRemoveConfirmDialog(boolean isPanel, boolean group) {
		// Panel removal passes the panel id; widget removal passes a null id along with the group
		// flag.
		RemoveConfirmFragment fragment = RemoveConfirmFragment.newInstance(isPanel ? mPanelId : null, group, null);
		fragment.show(getActivity().getFragmentManager(), "remove_confirmation");
	}
	
	public void enableOptionsMenu(boolean enabled) {
		mMenuEnabled = enabled;
		// Triggers onPrepareOptionsMenu, which clears the menu and refills it only when the menu
		// is enabled.
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onCopy() {
		
		Log.d(tag, "onCopy");
		
		// A copy makes the paste/clear toolbar visible.
		mToolBar.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onRemove(boolean group) {
		
		Log.d(tag, "onRemove");
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean askRemoveWidgetConfirmation = prefs.getBoolean("askWidgetRemoveConfirmation", true);
		// Same pattern as panel removal, under a widget-specific key; group chooses between
		// removing every selected widget and removing a single one.
		if (askRemoveWidgetConfirmation) {
			openRemoveConfirmDialog(false, group);
		} else {
			if (group) {
				mCanvas.removeWidgets();
			} else {
				mCanvas.removeWidget();
			}
		}
	}
	
	private void init() {
		View container = getView();
		// Skips when there is no view yet, or when binding has already happened.
		if (container == null || mFirstInit) {
			return;
		}
		
		Log.d(tag, "init");
		mFirstInit = true;
		
		mCanvas = (EditorCanvas) container.findViewById(R.id.editor_canvas);
		mToolBar = container.findViewById(R.id.l_toolbar);
		
		mCanvas.setOnEditorEventListener(this);
		mCanvas.setPanelId(mPanelId);
		
		// Show/hide toolbar
		if (App.getPanelManager().hasWidgetCopy()) {
			mToolBar.setVisibility(View.VISIBLE);
		} else {
			mToolBar.setVisibility(View.GONE);
		}
		
		final ImageButton clearBtn = (ImageButton) container.findViewById(R.id.btn_clear);
		clearBtn.setOnClickListener((view) -> {
				App.getPanelManager().clearWidget();
				mToolBar.setVisibility(View.GONE);
			});
		
	    final ImageButton pasteBtn = (ImageButton) container.findViewById(R.id.btn_paste);
		pasteBtn.setOnClickListener((view) -> {
				// Pastes into this panel; both clear and paste hide the toolbar afterwards.
				App.getPanelManager().pasteWidget(mPanelId);
				mToolBar.setVisibility(View.GONE);
			});
	}

	public void selectEditedWidget(String widgetId) {
		// mCanvas is null until init has run.
		mCanvas.setCurrentToSelected(widgetId);
	}
	
	public void updateControlPanel() {
		// Hands the panel id to the canvas again and refreshes the action bar title.
		mCanvas.setPanelId(mPanelId);
		
		final ActionBar ab = getActivity().getActionBar();
		
		ab.setTitle(App.getPanelManager().get(mPanelId).getName());
	}

	public EditorCanvas getCanvas() {
		return mCanvas;
	}
	
	public void onEventMainThread(E.PanelModified e) {
		Log.d(tag, "PanelModified event received: " + e.panelId);
		// Main-thread delivery is needed because it touches the action bar; events for other
		// panels, or for panels the manager no longer holds, are ignored.
		if (mPanelId.equals(e.panelId) && App.getPanelManager().get(e.panelId) != null) {
			final ActionBar ab = getActivity().getActionBar();
			ab.setTitle(App.getPanelManager().get(e.panelId).getName());
		}
	}
	
	/**
	 * EventBus delivers onEvent on the posting thread; it runs the same canvas calls as the
	 * no-confirmation branch of onRemove.
	 */
	public void onEvent(E.WidgetRemoved e) {
		Log.d(tag, "WidgetRemoved event received: multiple = " + e.multiple);
		if (e.multiple) {
			mCanvas.removeWidgets();
		} else {
			mCanvas.removeWidget();
		}
	}

}
