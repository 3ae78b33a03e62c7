package com.torrenix.panoptic.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.torrenix.panoptic.E;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import trikita.log.Log;

/**
 * Keeps panel configs in memory and in the "control-panels" preferences. Each panel's JSON is
 * stored under its own id, in the same file as the keys "ordered_ids", "new_unsynced",
 * "updated_unsynced" and "removed_unsynced", so a panel id must never equal one of those keys.
 * clearAll, getPanels and the widget methods are not synchronized.
 */
public class PanelManager {
	private static final String tag = "PanelManager";

	// preference keys
	public static final String PANEL_CONFIG_PREFS_NAME = "control-panels";
	
	// display types
	public static final String DISPLAY_LANDSCAPE = "landscape";
	public static final String DISPLAY_LANDSCAPE_LARGE = "large-landscape";
	public static final String DISPLAY_PORTRAIT = "portrait";
	public static final String DISPLAY_PORTRAIT_LARGE = "large-portrait";

	private Context mContext;
	private SharedPreferences mPrefs;
	private Gson gson = new Gson();
	
	private List<PanelConfig> mPanelConfigs = new ArrayList<PanelConfig>();
	/**
	 * mPanelConfigs and mOrderedIds hold the same ids at the same positions; reorder moves an entry
	 * in both lists by one shared index.
	 */
	private List<String> mOrderedIds = new ArrayList<String>();    // all panels: local and from server
	private List<String> mUnsyncedNewIds = new ArrayList<String>();    // panels for which there is no matching remote version
	private List<String> mUnsyncedUpdatedIds = new ArrayList<String>();    // panels which have been updated locally but not yet synced with the server
	private List<String> mUnsyncedRemovedIds = new ArrayList<String>();    // panels which have been removed locally but not with the backend yet
	private int mPanelWidth, mPanelHeight;   // size of the main content view
	
	private WidgetConfig mWidgetCopy;    // local cache to hold one instance of a copied widget

	public static class PanelEntity {
		private String mId;
		private int mRevision;
		
		public PanelEntity(String id, int revision) {
			mId = id;
			mRevision = revision;
		}

		public String getId() {
			return mId;
		}

		public int getRevision() {
			return mRevision;
		}

	}

	
	public PanelManager(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PANEL_CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences defprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The size is read only when both keys exist; otherwise both stay 0 until a
		// PanelDimensions event arrives.
		if (defprefs.contains("panelWidth") && defprefs.contains("panelHeight")) {
			mPanelWidth = defprefs.getInt("panelWidth", 0);
			mPanelHeight = defprefs.getInt("panelHeight", 0);
		}
		
		// Registering is what makes EventBus deliver PanelDimensions events to onEvent.
		EventBus.getDefault().register(this);
		
		// load the order of the panels
		String order = mPrefs.getString("ordered_ids", "[]");
		// A missing key falls back to "[]", which gives an empty list.
		mOrderedIds = gson.fromJson(order, List.class);
		
		// load unsynced new
		String unsyncedNew = mPrefs.getString("new_unsynced", "[]");
		mUnsyncedNewIds = gson.fromJson(unsyncedNew, List.class);
		
		// load unsynced updated
		String unsyncedUpdated = mPrefs.getString("updated_unsynced", "[]");
		mUnsyncedUpdatedIds = gson.fromJson(unsyncedUpdated, List.class);

		// load unsynced removed
		String unsyncedRemoved = mPrefs.getString("removed_unsynced", "[]");
		mUnsyncedRemovedIds = gson.fromJson(unsyncedRemoved, List.class);

		// load the panels in the order prescribed by order
		for (String id: new ArrayList<>(mOrderedIds)) {
			// A panel whose JSON fails to parse is logged and skipped, and its id leaves
			// mOrderedIds, so both lists keep the same positions.
			try {
				PanelConfig panel = PanelConfig.fromJson(mPrefs.getString(id, null));
				mPanelConfigs.add(panel);
			} catch (IOException ex) {
				Log.d(tag, "IOException: ", ex);
				mOrderedIds.remove(id);
			}
		}
	}
	
	
	public int getPanelWidth() {
		return mPanelWidth;
	}
	
	
	public int getPanelHeight() {
		return mPanelHeight;
	}

	
	/**
	 * Random UUIDs keep new panel ids unique and distinct from the list keys stored in the same
	 * preferences.
	 */
	public String uuid() {
		return UUID.randomUUID().toString();
	}

	
	private void saveOrder() {
		mPrefs.edit().putString("ordered_ids", gson.toJson(mOrderedIds)).commit();
	}
	
	
	private void saveUnsyncedNew() {
		mPrefs.edit().putString("new_unsynced", gson.toJson(mUnsyncedNewIds)).commit();
	}

	
	private void saveUnsyncedUpdated() {
		mPrefs.edit().putString("updated_unsynced", gson.toJson(mUnsyncedUpdatedIds)).commit();
	}
	

	private void saveUnsyncedRemoved() {
		mPrefs.edit().putString("removed_unsynced", gson.toJson(mUnsyncedRemovedIds)).commit();
	}
	

	/**
	 * Appends a new local panel at the end of the order. The panel JSON is committed before the
	 * order, and the event carries the panel with the flag false.
	 */
	public synchronized String add(String name, String display) {
		Log.d(tag, "add new panel " + name);
		PanelConfig panel = new PanelConfig(uuid(), name, display);
		
		mPanelConfigs.add(panel);
		mOrderedIds.add(panel.id);
		save(panel.id);
		saveOrder();
		
		Log.d(tag, "new panel id " + panel.id);
		EventBus.getDefault().post(new E.PanelModified(panel.id, panel, false));
		
		return panel.id;
	}


	// adds a backend panel, or replaces the local panel with the same id
	public synchronized String add(PanelConfig panel) {
		// A known id is replaced in place and keeps its position, so the order is not rewritten.
		// An unknown id is appended as in the local add.
		if (get(panel.id) != null) {
			// panels exists - find the one in the collection and replace that
			int index = 0;
			for (PanelConfig p : mPanelConfigs) {
				if (p.id.equals(panel.id)) {
					// found it
					Log.d(tag, "update existing panel " + panel.id + " at pos " + index);
					mPanelConfigs.set(index, panel);
					save(panel.id);
					// The replace branch posts a null panel, unlike the append branch.
					EventBus.getDefault().post(new E.PanelModified(panel.id, null, true));					
					break;
				}
				index++;
			}
		} else {
			// new panel to add to collection
			Log.d(tag, "add new backend panel " + panel.id);
			mPanelConfigs.add(panel);
			mOrderedIds.add(panel.id);
			save(panel.id);
			saveOrder();
			Log.d(tag, "new panel id " + panel.id);
			EventBus.getDefault().post(new E.PanelModified(panel.id, panel, true));
		}
		return panel.id;
	}


	
	/**
	 * Duplicates are ignored and nothing is written for them.
	 */
	public synchronized void addUnsyncedNew(String id) {
		if (!mUnsyncedNewIds.contains(id)) {
			mUnsyncedNewIds.add(id);
			saveUnsyncedNew();
		}
	}
	
	
	public synchronized void addUnsyncedUpdated(String id) {
		if (!mUnsyncedUpdatedIds.contains(id)) {
			mUnsyncedUpdatedIds.add(id);
			saveUnsyncedUpdated();
		}
	}
	
	
	public synchronized void addUnsyncedRemoved(String id) {
		// Clearing first leaves the id only in the removed list and keeps it from appearing there
		// twice.
		clearUnsynced(id);
		mUnsyncedRemovedIds.add(id);
		saveUnsyncedRemoved();
	}
	
	
	public synchronized PanelConfig get(String id) {
		for (PanelConfig panel : this.mPanelConfigs) {
			if (panel.id.equals(id)) return panel;
		}
		return null;
	}
	
	
	/**
	 * The id must be held here; get returns null for an unknown id.
	 */
	public synchronized void remove(String id) {
		PanelConfig panel = get(id);
		mOrderedIds.remove(panel.id);
		this.mPanelConfigs.remove(panel);
		mPrefs.edit().remove(id).commit();
		saveOrder();
		EventBus.getDefault().post(new E.PanelModified(id, null, false));
	}
	
	
	/**
	 * Moves the panel fromId to the position of toId, as DragNDropAdapter.onDrop does, and saves
	 * the order. Unknown ids leave both lists unchanged, but PanelsReordered is still posted.
	 */
	public synchronized void reorder(String fromId, String toId) {
		int from = mOrderedIds.indexOf(fromId);
		int to = mOrderedIds.indexOf(toId);
		
		if (from != -1 && to != -1) {
			mOrderedIds.add(to, mOrderedIds.remove(from));
			mPanelConfigs.add(to, mPanelConfigs.remove(from));
			saveOrder();
		}
	
		EventBus.getDefault().post(new E.PanelsReordered());
	}
	
	
	/**
	 * Commits synchronously. The id must belong to a held panel, because get returns null
	 * otherwise.
	 */
	public synchronized void save(String id) {
		mPrefs.edit().putString(id, get(id).toJson()).commit();
	}

	
	/**
	 * Writes asynchronously with apply. Only the "control-panels" file is cleared; panelWidth and
	 * panelHeight in the default preferences remain and are reloaded by the next constructor.
	 */
	public void clearAll() {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.clear();
		editor.apply();

		mPanelWidth = 0;
		mPanelHeight = 0;
		mPanelConfigs = new ArrayList<PanelConfig>();
		mOrderedIds = new ArrayList<String>();
		mUnsyncedNewIds = new ArrayList<String>();
		mUnsyncedUpdatedIds = new ArrayList<String>();
		mUnsyncedRemovedIds = new ArrayList<String>();
		mWidgetCopy = null;
	}
	

	/**
	 * Rewrites all three lists even when the id was in none of them.
	 */
	public synchronized void clearUnsynced(String id) {
		// remove from all lists
		mUnsyncedNewIds.remove(id);
		mUnsyncedUpdatedIds.remove(id);
		mUnsyncedRemovedIds.remove(id);

		saveUnsyncedNew();
		saveUnsyncedUpdated();
		saveUnsyncedRemoved();
	}
	
	
	public WidgetConfig getWidget(String id) {
		PanelConfig p = panel(id);
		return p != null ? p.get(id) : null;
	}
	
	
	public void saveWidget(WidgetConfig wc) {
		PanelConfig p = panel(wc.id);
		if (p != null) {
			p.save(wc);
		}
	}
	
	
	public void removeWidget(String id) {
		PanelConfig p = panel(id);
		if (p != null) {
			p.remove(id);
		}
	}
	
	
	/**
	 * edit().end() builds a new WidgetConfig with the same id and the same ModelConfig reference
	 * as the source.
	 */
	public void copyWidget(String id) {
		PanelConfig p = panel(id);
		if (p != null) {
			mWidgetCopy = p.get(id).edit().end();
		}
	}
	
	
	/**
	 * The copy is dropped after one paste, even when no panel has panelId.
	 */
	public void pasteWidget(String panelId) {
		if (mWidgetCopy != null) {
			for (PanelConfig panel : mPanelConfigs) {
				if (panel.id.equals(panelId)) {
					panel.add(mWidgetCopy);
					break;
				}
			}

			// clear copy
			mWidgetCopy = null;
		}
	}
	
	
	public void clearWidget() {
		mWidgetCopy = null;
	}
	
	
	public boolean hasWidgetCopy() {
		return mWidgetCopy != null;
	}
	

	/**
	 * Finds the panel that owns a widget id; returns null when no panel holds it.
	 */
	private PanelConfig panel(String widgetId) {
		for (PanelConfig p : mPanelConfigs) {
			for (WidgetConfig w: p.getWidgets()) {
				if (w.id.equals(widgetId)) return p;
			}
		}
		return null;
	}
	
	
	/**
	 * Example: 1080x1920 px at 480 dpi gives 2.25 by 4 in and a diagonal of about 4.59 in, below
	 * 7, so a regular type. 1600x2560 at 320 dpi gives 5 by 8 in, about 9.43 in, so a large type.
	 */
	public String getCurrentDisplay() {
		// find screen inches
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		double width = metrics.widthPixels;
		double height = metrics.heightPixels;
		double density = metrics.densityDpi;
		
		double wi = width / density;
        double hi = height / density;
        double x = Math.pow(wi,2);
        double y = Math.pow(hi,2);
        double screenInches = Math.sqrt(x+y);
        
        SharedPreferences defprefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // 0 if landscape, 1 if portrait
        int orientation = Integer.valueOf(defprefs.getString("orientation_pref", "1"));
        
        if (orientation == 0) {
        	// landscape
        	return screenInches < 7 ? DISPLAY_LANDSCAPE : DISPLAY_LANDSCAPE_LARGE;
        } else {
        	// portrait
        	return screenInches < 7 ? DISPLAY_PORTRAIT : DISPLAY_PORTRAIT_LARGE;
        }
	}
	
	
	/**
	 * Returns a new list, so callers can change it without touching the order; the PanelConfig
	 * objects themselves are shared.
	 */
	public List<PanelConfig> getPanels() {
		List<PanelConfig> panels = new ArrayList<PanelConfig>();
		for (PanelConfig panel : this.mPanelConfigs) {
			panels.add(panel);
		}
		return panels;
	}

	
	public List<PanelConfig> getPublishedPanels() {
		List<PanelConfig> panels = new ArrayList<PanelConfig>();
		for (PanelConfig panel : this.mPanelConfigs) {
			if (panel.isPublished()) panels.add(panel);
		}
		return panels;
	}
	

	/**
	 * Copies under the lock so callers can iterate while the lists change.
	 */
	public synchronized List<String> getNew() {
		List<String> panels = new ArrayList<String>();
		for (String panel : mUnsyncedNewIds) {
			panels.add(panel);
		}
		return panels;
	}

	
	public synchronized List<String> getUpdated() {
		List<String> panels = new ArrayList<String>();
		for (String panel : mUnsyncedUpdatedIds) {
			panels.add(panel);
		}
		return panels;
	}
	
	
	public synchronized List<String> getRemoved() {
		List<String> panels = new ArrayList<String>();
		for (String panel : mUnsyncedRemovedIds) {
			panels.add(panel);
		}
		return panels;
	}
	

	/**
	 *    Synchronises local panels with those loaded from the backend.
	 *    Returns the backend panels with their local revision, or -1 if
	 *    they are not present locally.
	 */
	public synchronized List<PanelEntity> sync(List<String> backend) {
		// Iterating a copy lets the loop below remove from mPanelConfigs.
		List<PanelConfig> panels = getPanels();
		List<PanelEntity> missing = new ArrayList<PanelEntity>();
		 
		// collect the backend panels together with their local revision
		for (String id : backend) {
			// Produces one entity per backend id in backend order, so a duplicate id in backend is
			// repeated. Ids not held locally get revision -1.
			boolean found = false;
			for (PanelConfig p: panels) {
				if (p.id.equals(id)) {
					missing.add(new PanelEntity(p.id, p.getRevision()));
					Log.d(tag, "panel to sync with the backend: " + p.id);
					found = true;
					break;
				}
			}
			if (!found) {
				missing.add(new PanelEntity(id, -1));
				Log.d(tag, "panel to sync with the backend: " + id);
			}
		}

		// remove local panels that are not present at the backend
		for (PanelConfig p: panels) {
			// Every local panel missing from backend is deleted together with its unsynced
			// entries, whichever list holds them. An empty backend list deletes all local panels.
			if (!backend.contains(p.id)) {
				// no longer at backend, remove it completely
				for (PanelConfig pOrig : mPanelConfigs) {
					// The loop breaks right after the removal, so it never continues over the
					// changed list.
					if (p.id.equals(pOrig.id)) {
						Log.d(tag, "found and removed local non-matched panel " + p.id);
						mOrderedIds.remove(p.id);
						mPanelConfigs.remove(pOrig);
						mPrefs.edit().remove(p.id).commit();
						saveOrder();
						EventBus.getDefault().post(new E.PanelModified(p.id, null, true));
						break;
					}
					
				}
				clearUnsynced(p.id);
			}
		}

		return missing;
	}


	/**
	 * Stores the size with apply, which writes asynchronously, then updates the fields read by
	 * getPanelWidth and getPanelHeight.
	 */
	public void onEvent(E.PanelDimensions e) {
		Log.d(tag, "PanelDimensions event received: w=" + e.width + " h=" + e.height);
		
		SharedPreferences defprefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = defprefs.edit();
        editor.putInt("panelWidth", e.width);
        editor.putInt("panelHeight", e.height);
        editor.apply();
        
        mPanelWidth = e.width;
        mPanelHeight = e.height;
	}

	
}
