/*
 * Hosts one content fragment at a time in R.id.l_content_container and a navigation drawer whose
 * expandable list changes with the current mode. The mode is never stored on its own.
 * isControlMode derives it from mCurrentFragmentId, so each show* method that sets that tag also
 * switches the mode. Callers then rebuild the drawer with updateDrawerMenu. When onResumeFinished
 * runs, it makes sure the fragment for the saved tag is attached. EventBus events reach the
 * onEvent methods and drive mode switches and drawer refreshes. Work that needs the activity in
 * front, or must wait for onResumeFinished, is parked in mForegroundRunnable or mDeferredAction.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.torrenix.panoptic.adapter.DrawerMenuAdapter;
import com.torrenix.panoptic.content.PanelConfig;
import com.torrenix.panoptic.fragment.ControlPanelFragment;
import com.torrenix.panoptic.fragment.CreatePanelFragment;
import com.torrenix.panoptic.fragment.DriverListFragment;
import com.torrenix.panoptic.fragment.MacrosFragment;
import com.torrenix.panoptic.fragment.PanelEditorFragment;
import com.torrenix.panoptic.fragment.SortPanelsFragment;

import de.greenrobot.event.EventBus;

import java.util.List;

import trikita.log.Log;

public class MainActivity extends BinderActivity {

    /**
     * Intent action that onCreate checks so a launch from the group install notification starts on
     * the driver list.
     */
    public static final String GROUP_NOTIFICATION_ACTION = "GROUP_INSTALL_NOTIFICATION";

    /**
     * Request codes matched in onActivityResult. A driver-settings result carries "driverId" and
     * "args" extras, and a widget-editor result carries "widgetId".
     */
    public static final int DRIVER_SETTINGS_REQUEST_CODE = 10;
    public static final int WIDGET_EDITOR_REQUEST_CODE = 11;

    private static final String tag = "MainActivity";

    /**
     * These tags name fragments in the FragmentManager and are also the values of
     * mCurrentFragmentId. isControlMode counts the editor, add and sort tags as edit mode and
     * every other tag as control mode.
     */
    private static final String CONTROL_PANEL_TAG = "control_panel";
    private static final String DRIVERS_TAG = "driver_list";
    private static final String MACROS_TAG = "macros";
    private static final String PANEL_EDITOR_TAG = "panel_editor";
    private static final String ADD_PANEL_TAG = "add_panel";
    private static final String SORT_PANELS_TAG = "sort_panels";

    /**
     * Which screen is shown and, through isControlMode, which mode the drawer and event handlers
     * use. Saved and restored with the instance state.
     */
    private String mCurrentFragmentId = CONTROL_PANEL_TAG;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Id of the panel shown in the control panel or the editor. Null means no panel, and
     * showControlPanel then creates an empty panel fragment.
     */
    private String mPanelId;

    /**
     * Drawer selection. The child is an index into the published panels in control mode, or into
     * all panels in edit mode, and can be -1 when the panel is not found.
     */
    private int mSelectedDrawerGroup = DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION;
    private int mSelectedDrawerChild = 0;

    /**
     * True between onResume and onPause. Fragment transactions and some control panel refreshes
     * run only while it is set.
     */
    private boolean mInFront;
    /**
     * Set only by showDriverList when not in front. It runs once in the next onResume and is then
     * cleared, and a later assignment replaces an earlier one.
     */
    private Runnable mForegroundRunnable;
    /**
     * Set by onActivityResult and run once by onResumeFinished, but only in the DRIVERS_TAG or
     * PANEL_EDITOR_TAG branch.
     */
    private Runnable mDeferredAction;

    /**
     * Returning false lets the ExpandableListView expand or collapse the group itself and keeps
     * the drawer open. Returning true consumes the click and closes the drawer.
     */
    private final ExpandableListView.OnGroupClickListener mOnDrawerItemClickListener = (parent, v, groupPosition, id) -> {

        Log.d(tag, "onGroupClick pos=" + groupPosition);

        final DrawerMenuAdapter adapter = (DrawerMenuAdapter) parent.getExpandableListAdapter();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (isControlMode()) {
            switch (groupPosition) {
                case DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION:
                    if (adapter.getChildrenCount(groupPosition) != 0) {
                        Log.d(tag, "toggle menu");
                        // The stored flag is flipped to match the toggle the list performs after
                        // this returns false. updateDrawerMenu reads it to restore the state when
                        // it rebuilds the adapter.
                        boolean menuExpanded = prefs.getBoolean("controlModeMenuExpanded", false);
                        prefs.edit().putBoolean("controlModeMenuExpanded", !menuExpanded).apply();
                        if (mSelectedDrawerGroup == groupPosition) {
                            adapter.setSelectedGroup(groupPosition);
                        }
                        return false;
                    } else {
                        showControlPanel();
                    }

                    break;

                case DrawerMenuAdapter.DRIVERS_GROUP_POSITION:
                    showDriverList();
                    mSelectedDrawerGroup = groupPosition;
                    adapter.setSelectedGroup(groupPosition);
                    break;

                // The store and edit-mode entries leave the selection alone here. openEditMode
                // sets its own selection.
                case DrawerMenuAdapter.PANOPTIC_STORE_GROUP_POSITION:
                    openPanopticStore();
                    break;

                case DrawerMenuAdapter.EDIT_MODE_GROUP_POSITION:
                    openEditMode();
                    break;
            }
        } else {
            switch (groupPosition) {
                // In edit mode the panels group always toggles, whether or not it has children.
                case DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION:
                    boolean menuExpanded = prefs.getBoolean("editModeMenuExpanded", false);
                    prefs.edit().putBoolean("editModeMenuExpanded", !menuExpanded).apply();
                    if (mSelectedDrawerGroup == groupPosition) {
                        adapter.setSelectedGroup(groupPosition);
                    }
                    return false;

                case DrawerMenuAdapter.CREATE_PANEL_GROUP_POSITION:
                    showCreatePanelFragment();
                    mSelectedDrawerGroup = groupPosition;
                    adapter.setSelectedGroup(groupPosition);
                    break;
                case DrawerMenuAdapter.SORT_PANELS_GROUP_POSITION:
                    showSortPanelsFragment();
                    mSelectedDrawerGroup = groupPosition;
                    adapter.setSelectedGroup(groupPosition);
                    break;
                case DrawerMenuAdapter.FINISH_EDITING_GROUP_POSITION:
                    openControlMode();
                    break;
            }
        }
        // Reached by every branch that does not return false, so each of those actions also closes
        // the drawer.
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    };

    /**
     * When the selected group expands, this highlights the child for mPanelId. That index comes
     * from getPanelIndex and is -1 when the panel is absent. updateDrawerMenu detaches this
     * listener while it expands the group itself.
     */
    private final ExpandableListView.OnGroupExpandListener mOnDrawerItemExpandListener = groupPosition -> {
        Log.d(tag, "onGroupExpand " + groupPosition);
        if (mSelectedDrawerGroup == groupPosition) {
            ExpandableListView lv = (ExpandableListView) findViewById(R.id.drawer_menu);
            DrawerMenuAdapter adapter = (DrawerMenuAdapter) lv.getExpandableListAdapter();
            int i = getPanelIndex(mPanelId);
            mSelectedDrawerGroup = groupPosition;
            mSelectedDrawerChild = i;
            adapter.setSelectedChild(groupPosition, i);
        }
    };

    /**
     * childPosition indexes the same list the adapter was built from: published panels in control
     * mode, all panels in edit mode. The fragment is replaced only when the panel differs or
     * another screen is showing. For example, clicking the shown panel while the driver list is up
     * still switches to the control panel.
     */
    private final ExpandableListView.OnChildClickListener mOnPanelSelectedListener = (expandableListView, view, groupPosition, childPosition, id) -> {
        Log.d(tag, "onChildClick group=" + groupPosition + " child=" + childPosition);
        final DrawerMenuAdapter adapter = (DrawerMenuAdapter) expandableListView.getExpandableListAdapter();

        if (isControlMode()) {
            if (!(App.getPanelManager().getPublishedPanels().get(childPosition).id).equals(mPanelId) || !mCurrentFragmentId.equals(CONTROL_PANEL_TAG)) {
                mPanelId = App.getPanelManager().getPublishedPanels().get(childPosition).id;
                showControlPanel();
            }
        } else {
            if (!(App.getPanelManager().getPanels().get(childPosition).id).equals(mPanelId) || !mCurrentFragmentId.equals(PANEL_EDITOR_TAG)) {
                mPanelId = App.getPanelManager().getPanels().get(childPosition).id;
                setRequestedOrientation(getPanelOrientation());
                showPanelEditor();
            }
        }

        mSelectedDrawerGroup = groupPosition;
        mSelectedDrawerChild = childPosition;
        adapter.setSelectedChild(groupPosition, childPosition);
        mDrawerLayout.closeDrawer(Gravity.START);
        return true;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate()");

        super.onCreate(savedInstanceState);

        if (App.getApiService() == null) {
            finish();
            return;
        }

        // Registration lets the onEvent methods receive events. onDestroy unregisters.
        EventBus.getDefault().register(this);

        // A launch from the group install notification opens the driver list, with the drivers
        // group selected.
        if (getIntent().getAction() != null && getIntent().getAction().equals(GROUP_NOTIFICATION_ACTION)) {
            Log.d(tag, "Group install notification has launched MainActivity");
            mCurrentFragmentId = DRIVERS_TAG;
            mSelectedDrawerGroup = DrawerMenuAdapter.DRIVERS_GROUP_POSITION;
        }

        // setupDrawerMenu looks up drawer views, so it must follow setContentView.
        setContentView(R.layout.act_main);
        setupDrawerMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");
        mInFront = true;
        // Also called from onPostCreate, so subscribers get the size again after each return to
        // the foreground.
        updatePanelDimensions();

        // Runs a driver-list transaction that showDriverList held back while the activity was not
        // in front.
        if (mForegroundRunnable != null) {
            Log.d(tag, "run mForegroundRunnable");
            mForegroundRunnable.run();
            mForegroundRunnable = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(tag, "onPause");
        // From here on, showDriverList stores its transaction instead of committing it.
        mInFront = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(tag, "onDestroy()");
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.d(tag, "onPostCreate");
        super.onPostCreate(savedInstanceState);
        // Brings the drawer toggle icon in line with the drawer state after any restore.
        mDrawerToggle.syncState();
        updatePanelDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(tag, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onSaveInstanceState()");
        // These four fields are read back in onRestoreInstanceState, which runs after onCreate.
        // The restored values replace the defaults that setupDrawerMenu used, and onResumeFinished
        // then acts on them.
        savedInstanceState.putString("fragmentId", mCurrentFragmentId);
        savedInstanceState.putString("panelId", mPanelId);
        savedInstanceState.putInt("selectedDrawerGroup", mSelectedDrawerGroup);
        savedInstanceState.putInt("selectedDrawerChild", mSelectedDrawerChild);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(tag, "onRestoreInstanceState()");

        mCurrentFragmentId = savedInstanceState.getString("fragmentId");
        mPanelId = savedInstanceState.getString("panelId");
        mSelectedDrawerGroup = savedInstanceState.getInt("selectedDrawerGroup");
        mSelectedDrawerChild = savedInstanceState.getInt("selectedDrawerChild");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected()");

        // The drawer toggle consumes the home button to open or close the drawer. All other items
        // go to the superclass.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResumeFinished() {
        Log.d(tag, "onResumeFinished");

        updateDrawerMenu();
        final FragmentManager mgr = getFragmentManager();
        switch (mCurrentFragmentId) {
            case CONTROL_PANEL_TAG:
                // With no published panels the id is cleared, so an empty control panel is shown
                // even if a fragment is attached.
                if (App.getPanelManager().getPublishedPanels().size() == 0) {
                    Log.d(tag, "no panels stored. Show an empty panel fragment");
                    mPanelId = null;
                    showControlPanel();
                } else if (mgr.findFragmentByTag(CONTROL_PANEL_TAG) != null) {
                    Log.d(tag, "panel fragment is already attached");
                    // getCurrentFragment looks up by mCurrentFragmentId, which is
                    // CONTROL_PANEL_TAG here, so the cast matches the tag.
                    final ControlPanelFragment f = (ControlPanelFragment) getCurrentFragment();
                    // A fragment for another panel is replaced. One for the same panel only gets
                    // the service and a refresh.
                    if (f.getPanelId() == null || !f.getPanelId().equals(mPanelId)) {
                        showControlPanel();
                    } else {
                        f.setService(mService);
                        f.updateControlPanel();
                    }
                } else {
                    showControlPanel();
                }

                break;

            case DRIVERS_TAG:
                // Applies driver args saved by onActivityResult when the service was not ready
                // there. This runs before the driver list is checked or created.
                if (mDeferredAction != null) {
                    mDeferredAction.run();
                    mDeferredAction = null;
                }
                if (mgr.findFragmentByTag(DRIVERS_TAG) != null) {
                    Log.d(tag, "drivers fragment is already attached");
                    final DriverListFragment f = (DriverListFragment) getCurrentFragment();
                    f.setService(mService);
                } else {
                    showDriverList();
                }

                break;

            case MACROS_TAG:
                if (mgr.findFragmentByTag(MACROS_TAG) == null) {
                    showMacros();
                }

                break;

            case PANEL_EDITOR_TAG:
                setRequestedOrientation(getPanelOrientation());
                if (mgr.findFragmentByTag(PANEL_EDITOR_TAG) != null) {
                    Log.d(tag, "panel fragment is already attached");
                    final PanelEditorFragment f = (PanelEditorFragment) getCurrentFragment();
                    // The panel is refreshed first, then the action from the widget editor result
                    // selects the widget in it. If the editor fragment is not attached, the action
                    // stays pending.
                    if (mDeferredAction != null) {
                        Log.d(tag, "run deferred action");
                        f.updateControlPanel();
                        mDeferredAction.run();
                        mDeferredAction = null;
                    }
                } else {
                    showPanelEditor();
                }

                break;

            case ADD_PANEL_TAG:
                if (mgr.findFragmentByTag(ADD_PANEL_TAG) == null) {
                    showCreatePanelFragment();
                }

                break;

            case SORT_PANELS_TAG:
                if (mgr.findFragmentByTag(SORT_PANELS_TAG) == null) {
                    showSortPanelsFragment();
                }

                break;
        }
    }

    /**
     * Replaces the content with a control panel for mPanelId. The service is passed only when a
     * panel id is set.
     */
    private void showControlPanel() {
        Log.d(tag, "showControlPanel");
        mCurrentFragmentId = CONTROL_PANEL_TAG;
        final ControlPanelFragment f = ControlPanelFragment.newInstance(mPanelId);

        getFragmentManager().beginTransaction().replace(R.id.l_content_container, f, CONTROL_PANEL_TAG).commit();
        if (mPanelId != null) {
            f.setService(mService);
        }
    }

    /**
     * The tag is switched at once, even when the transaction is deferred, so isControlMode and
     * onResumeFinished already see the driver list.
     */
    private void showDriverList() {
        Log.d(tag, "showDriverList");
        mCurrentFragmentId = DRIVERS_TAG;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        if (mInFront) {
            final DriverListFragment f = DriverListFragment.newInstance();
            getFragmentManager().beginTransaction().replace(R.id.l_content_container, f, DRIVERS_TAG).commit();
            f.setService(mService);
        } else {
            Log.d(tag, "wait for onResume()");
            mForegroundRunnable = () -> {
                final DriverListFragment f = DriverListFragment.newInstance();
                getFragmentManager().beginTransaction().replace(R.id.l_content_container, f, DRIVERS_TAG).commit();
                f.setService(mService);
            };
        }
    }

    private void showMacros() {
        Log.d(tag, "showMacros");
        mCurrentFragmentId = MACROS_TAG;
        final MacrosFragment f = MacrosFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.l_content_container, f, MACROS_TAG).commit();
    }

    /**
     * Applies the orientation preference before showing the editor for mPanelId.
     */
    private void showPanelEditor() {
        Log.d(tag, "showPanelEditor");
        mCurrentFragmentId = PANEL_EDITOR_TAG;
        setRequestedOrientation(getPanelOrientation());
        final PanelEditorFragment f = PanelEditorFragment.newInstance(mPanelId);
        getFragmentManager().beginTransaction().replace(R.id.l_content_container, f, PANEL_EDITOR_TAG).commit();
    }

    private void showCreatePanelFragment() {
        Log.d(tag, "showCreatePanelFragment");
        mCurrentFragmentId = ADD_PANEL_TAG;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The create fragment receives the current count of all panels; for example, three stored
        // panels pass 3.
        final CreatePanelFragment f = CreatePanelFragment.newInstance(App.getPanelManager().getPanels().size());
        getFragmentManager().beginTransaction().replace(R.id.l_content_container, f, ADD_PANEL_TAG).commit();
    }

    private void showSortPanelsFragment() {
        Log.d(tag, "showSortPanelsFragment");
        mCurrentFragmentId = SORT_PANELS_TAG;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        final SortPanelsFragment f = SortPanelsFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.l_content_container, f, SORT_PANELS_TAG).commit();
    }

    /**
     * Switches back to control mode on a published panel and rebuilds the drawer for that mode.
     */
    private void openControlMode() {
        Log.d(tag, "openControlMode panelId=" + mPanelId);
        String id = mPanelId;
        // A missing or unpublished panel falls back to the first published one
        if (id != null && (App.getPanelManager().get(id) == null || (App.getPanelManager().get(id) != null && !App.getPanelManager().get(id).isPublished()))) {
            id = null;
            for (PanelConfig panel : App.getPanelManager().getPanels()) {
                if (panel.isPublished()) {
                    id = panel.id;
                    break;
                }
            }
        }

        Log.d(tag, "open control panel with id=" + id);

        mPanelId = id;

        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // Below Lollipop the action bar background is removed. From Lollipop on it becomes
        // translucent gray.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ab.setBackgroundDrawable(null);
        } else {
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_light_gray)));
        }

        // showControlPanel switches the tag first, so the child index and the adapter that
        // updateDrawerMenu builds are both for control mode's published panels.
        mSelectedDrawerGroup = DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION;
        showControlPanel();
        // getPanelIndex gives -1 when mPanelId is null, so the child selection is then -1.
        mSelectedDrawerChild = getPanelIndex(mPanelId);
        updateDrawerMenu();
    }

    /**
     * Switches to edit mode with a cyan action bar. The fragment shown depends on whether a panel
     * is selected.
     */
    private void openEditMode() {
        Log.d(tag, "openEditMode");

        final ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_cyan)));

        // With no panel chosen, edit mode opens panel creation. Otherwise it opens the
        // editor at the panel's position among all panels.
        if (mPanelId == null) {
            mSelectedDrawerGroup = DrawerMenuAdapter.CREATE_PANEL_GROUP_POSITION;
            mSelectedDrawerChild = 0;
            showCreatePanelFragment();
        } else {
            mSelectedDrawerGroup = DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION;
            // getSelectedPanelPosition always searches all panels, so calling it before the mode
            // switch still gives the edit-mode index.
            mSelectedDrawerChild = getSelectedPanelPosition();
            showPanelEditor();
        }

        // Runs after the show call, because the adapter's mode comes from the tag that call has
        // just set.
        updateDrawerMenu();
    }

    private void openPanopticStore() {
        Intent intent = new Intent(this, StoreActivity.class);
        startActivity(intent);
    }

    /**
     * Seeds mPanelId, builds the drawer and wires the toggle that hides fragment option menus
     * while the drawer is open.
     */
    private void setupDrawerMenu() {
        final ActionBar ab = getActionBar();

        // A notification launch sets DRIVERS_TAG, which is still control mode, so the first
        // published panel is seeded in that case too.
        if (isControlMode() && App.getPanelManager().getPublishedPanels().size() > 0) {
            mPanelId = App.getPanelManager().getPublishedPanels().get(0).id;
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        updateDrawerMenu();
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_menu_drawer, R.string.panoptic_activity_title, R.string.panoptic_activity_title) {
            @Override
            public void onDrawerClosed(View view) {
                Log.d(tag, "onDrawerClosed");
                enableOptionsMenu(true);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                enableOptionsMenu(false);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    /**
     * Each call builds a new adapter for the current mode and reattaches the click listeners. It
     * then restores the panels group's expanded state from the preference for that mode.
     */
    private void updateDrawerMenu() {
        Log.d(tag, "updateDrawerMenu group " + mSelectedDrawerGroup + " child " + mSelectedDrawerChild + " mode: " + (isControlMode() ? "control" : "edit"));

        ExpandableListView listView = (ExpandableListView) findViewById(R.id.drawer_menu);
        DrawerMenuAdapter adapter = new DrawerMenuAdapter(this, isControlMode());
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(mOnDrawerItemClickListener);
        listView.setOnChildClickListener(mOnPanelSelectedListener);
        // Detached so that expandGroup below does not fire the expand listener. The listener is
        // reattached as the last step.
        listView.setOnGroupExpandListener(null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean menuExpanded;
        // When the panels group has no children, the stored expanded flag for the current mode is reset to
        // false. This keeps a later click from starting in an inverted state.
        if (adapter.getChildrenCount(DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION) == 0) {
            if (isControlMode()) {
                prefs.edit().putBoolean("controlModeMenuExpanded", false).apply();
            } else {
                prefs.edit().putBoolean("editModeMenuExpanded", false).apply();
            }
            listView.collapseGroup(DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION);
            adapter.setSelectedGroup(mSelectedDrawerGroup);
        } else {
            if (isControlMode()) {
                menuExpanded = prefs.getBoolean("controlModeMenuExpanded", false);
            } else {
                menuExpanded = prefs.getBoolean("editModeMenuExpanded", false);
            }

            // A collapsed group shows the group as selected. An expanded one highlights the
            // selected child.
            if (!menuExpanded) {
                listView.collapseGroup(DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION);
                adapter.setSelectedGroup(mSelectedDrawerGroup);
            } else {
                listView.expandGroup(DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION);
                adapter.setSelectedChild(mSelectedDrawerGroup, mSelectedDrawerChild);
            }
        }

        listView.setOnGroupExpandListener(mOnDrawerItemExpandListener);
    }

    /**
     * Unknown tags fall into the default and count as control mode.
     */
    public boolean isControlMode() {
        switch (mCurrentFragmentId) {
            case PANEL_EDITOR_TAG:
            case ADD_PANEL_TAG:
            case SORT_PANELS_TAG:
                return false;
            case CONTROL_PANEL_TAG:
            case DRIVERS_TAG:
            case MACROS_TAG:
            default:
                return true;
        }
    }

    /**
     * Returns null when no fragment with the current tag is attached. Callers cast the result to
     * the type for that tag.
     */
    private Fragment getCurrentFragment() {
        return getFragmentManager().findFragmentByTag(mCurrentFragmentId);
    }

    /**
     * Searches the list for the current mode, so the result matches the adapter's child positions.
     * It returns -1 when the id is absent or null, since equals(null) is false.
     */
    private int getPanelIndex(String panelId) {
        List<PanelConfig> panels;

        if (isControlMode()) {
            panels = App.getPanelManager().getPublishedPanels();
        } else {
            panels = App.getPanelManager().getPanels();
        }

        for (int i = 0; i < panels.size(); i++) {
            if (panels.get(i).id.equals(panelId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only the driver list and the panel editor respond. Other screens ignore the call.
     */
    private void enableOptionsMenu(boolean enable) {
        if (isControlMode()) {
            if (mCurrentFragmentId.equals(DRIVERS_TAG)) {
                final DriverListFragment f = (DriverListFragment) getCurrentFragment();
                f.enableOptionsMenu(enable);
            }
        } else {
            if (mCurrentFragmentId.equals(PANEL_EDITOR_TAG)) {
                final PanelEditorFragment f = (PanelEditorFragment) getCurrentFragment();
                f.enableOptionsMenu(enable);
            }
        }
    }

    private int getPanelOrientation() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string and parsed for setRequestedOrientation. A
        // non-numeric value makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(preferences.getString("orientation_pref", "1"));
    }

    /**
     * Position of mPanelId among all panels, whatever the mode, or -1 when not found.
     */
    private int getSelectedPanelPosition() {
        int cnt = 0;
        for (PanelConfig p : App.getPanelManager().getPanels()) {
            if (p.id.equals(mPanelId)) {
                return cnt;
            }
            cnt++;
        }

        return -1;
    }

    /**
     * Posts the usable panel area: full display width, and display height minus the top of the
     * content view. For example, 1920 high with content top 210 gives h=1710.
     */
    private void updatePanelDimensions() {
        int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        Point p = new Point(screenWidth, screenHeight - contentViewTop);
        Log.d(tag, "updatePanelDimensions(): w=" + p.x + " h=" + p.y);
        EventBus.getDefault().post(new E.PanelDimensions(p.x, p.y));
    }

    /**
     * Honored only in control mode, where it switches to edit mode.
     */
    public void onEvent(E.OpenEditMode e) {
        if (isControlMode()) {
            Log.d(tag, "OpenEditMode event received");
            openEditMode();
        }
    }

    public void onEvent(E.CloseDrawer e) {
        if (isControlMode()) {
            Log.d(tag, "CloseDrawer event received");
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Handled on the main thread. The branch depends on whether the event carries a panel, whether
     * the manager still has the panel, and the mode.
     */
    public void onEventMainThread(E.PanelModified e) {
        Log.d(tag, "PanelModified event received");
        if (isControlMode()) {
            if (e.panel != null) {
                // With no panel shown, the control panel adopts the event's panel. The child index
                // is the last index among all panels; for example, four panels give 3.
                if (mPanelId == null && mCurrentFragmentId.equals(CONTROL_PANEL_TAG)) {
                    mSelectedDrawerGroup = DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION;
                    mSelectedDrawerChild = App.getPanelManager().getPanels().size() - 1;
                    mPanelId = e.panelId;
                    if (mInFront) {
                        showControlPanel();
                    }
                }
                updateDrawerMenu();
            } else if (App.getPanelManager().get(e.panelId) == null) {
                // When the shown panel is removed, this falls back to the first published panel, or
                // to null when none remains. The fragment is replaced only while in front.
                if (e.panelId.equals(mPanelId) && mCurrentFragmentId.equals(CONTROL_PANEL_TAG)) {
                    if (App.getPanelManager().getPublishedPanels().size() > 0) {
                        mPanelId = App.getPanelManager().getPublishedPanels().get(0).id;
                    } else {
                        mPanelId = null;
                    }
                    if (mInFront) {
                        showControlPanel();
                    }
                }
                updateDrawerMenu();
            } else {
                // For any other change, the shown control panel is recreated when in front.
                if (mCurrentFragmentId.equals(CONTROL_PANEL_TAG) && mInFront) {
                    showControlPanel();
                }
                updateDrawerMenu();
            }
        } else {
            if (e.panel != null) {
                // Unless the change is local only, edit mode jumps to the editor for the event's
                // panel, selected as the last child.
                if (!e.localOnly) {
                    mSelectedDrawerGroup = DrawerMenuAdapter.CONTROL_PANELS_GROUP_POSITION;
                    mSelectedDrawerChild = App.getPanelManager().getPanels().size() - 1;
                    mPanelId = e.panelId;
                    showPanelEditor();
                }
                updateDrawerMenu();
            } else if (App.getPanelManager().get(e.panelId) == null) {
                // Removing the panel being edited leaves edit mode through openControlMode.
                if (e.panelId.equals(mPanelId)) {
                    openControlMode();
                }
                updateDrawerMenu();
            } else {
                // A local-only change recreates the editor, but only while in front.
                if (e.localOnly && mInFront) {
                    showPanelEditor();
                }
                updateDrawerMenu();
            }
        }
    }

    public void onEvent(E.PanelsReordered e) {
        if (!isControlMode()) {
            Log.d(tag, "PanelReordered event received");
            // The sort entry stays selected after a reorder.
            mSelectedDrawerGroup = DrawerMenuAdapter.SORT_PANELS_GROUP_POSITION;
            updateDrawerMenu();
        }
    }

    public void onEvent(E.OpenWidgetEditor e) {
        if (!isControlMode()) {
            Log.d(tag, "OpenWidgetEditor event received");

            // The result comes back in onActivityResult under WIDGET_EDITOR_REQUEST_CODE.
            Intent intent = new Intent(this, WidgetEditorActivity.class);
            intent.putExtra("panelId", e.panelId);
            intent.putExtra("widgetId", e.widgetId);
            startActivityForResult(intent, WIDGET_EDITOR_REQUEST_CODE);
        }
    }

    @Override
    protected void serviceConnected() {

    }

    @Override
    public void onBackPressed() {
        // In edit mode, back returns to control mode instead of leaving the activity.
        if (isControlMode()) {
            super.onBackPressed();
        } else {
            openControlMode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult(): requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode == DRIVER_SETTINGS_REQUEST_CODE && resultCode == RESULT_OK) {
            Log.d(tag, "Driver configuration completed");

            final Gson gson = new Gson();
            if (isServiceReady()) {
                Log.d(tag, "service is connected. Set driver args immediately.");
                // The "args" extra is parsed as JSON into an Object[].
                mService.setDriverArgs(data.getStringExtra("driverId"), gson.fromJson(data.getStringExtra("args"), Object[].class));
            } else {
                // The lambda keeps the result Intent and calls getService() when it runs, not at
                // capture time.
                mDeferredAction = () -> getService().setDriverArgs(data.getStringExtra("driverId"), gson.fromJson(data.getStringExtra("args"), Object[].class));
            }
        } else if (requestCode == WIDGET_EDITOR_REQUEST_CODE && resultCode == RESULT_OK) {
            final String widgetId = data.getStringExtra("widgetId");
            Log.d(tag, "onActivityResult: widget id " + widgetId);

            // Widget selection is always deferred. It runs only when onResumeFinished finds the
            // editor fragment attached.
            mDeferredAction = () -> {
                final PanelEditorFragment f = (PanelEditorFragment) getCurrentFragment();
                f.selectEditedWidget(widgetId);
            };
        } else if (resultCode == RESULT_CANCELED) {
            Log.d(tag, "result canceled");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
