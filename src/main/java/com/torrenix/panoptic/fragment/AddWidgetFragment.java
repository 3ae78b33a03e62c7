/*
 * Shows a dialog that adds one widget to a given control panel. The panel id comes from the
 * fragment arguments in onCreate, is written out in onSaveInstanceState and is read back in
 * onActivityCreated. onCreateDialog builds the dialog, and onStart then attaches one shared click
 * listener to the five widget choices in the layout. A click highlights the chosen view and asks
 * WidgetHelper for a default config of the matching type, scaled with the screen density. It adds
 * that config to the panel through the panel manager and then cancels the dialog.
 */
package com.torrenix.panoptic.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.widget.WidgetHelper;

import trikita.log.Log;

public class AddWidgetFragment extends DialogFragment {

    /**
     * Log tag taken from the simple class name.
     */
    private static final String tag = AddWidgetFragment.class.getSimpleName();
    /**
     * Id of the panel that receives the new widget; it stays null when the fragment is created
     * without a "panelId" argument.
     */
    private String mPanelId;

    /**
     * One listener serves every choice; the clicked view's id selects the widget type name passed
     * to WidgetHelper.fromType.
     */
    private View.OnClickListener mWidgetClickListener = v -> {
        setSelected(v);
        // The density is read on each click and handed to defaultConfig, so the new widget's
        // default size follows the current screen.
        final float density = getActivity().getResources().getDisplayMetrics().density;
        // An id outside these five cases adds nothing, but the dialog is still cancelled below.
        switch (v.getId()) {
            case R.id.textview_widget:
                Log.d(tag, "add textview to control panel");
                App.getPanelManager().get(mPanelId).add(
                        WidgetHelper.fromType("TextView").defaultConfig(density));
                break;
            case R.id.toggle_button_widget:
                Log.d(tag, "add togglebutton to control panel");
                App.getPanelManager().get(mPanelId).add(
                        WidgetHelper.fromType("ToggleButton").defaultConfig(density));
                break;
            case R.id.progressbar_widget:
                Log.d(tag, "add progressbar to control panel");
                App.getPanelManager().get(mPanelId).add(
                        WidgetHelper.fromType("ProgressBar").defaultConfig(density));
                break;
            case R.id.button_widget:
                Log.d(tag, "add button to control panel");
                App.getPanelManager().get(mPanelId).add(
                        WidgetHelper.fromType("Button").defaultConfig(density));
                break;
            case R.id.seekbar_widget:
                Log.d(tag, "add slider to control panel");
                App.getPanelManager().get(mPanelId).add(
                        WidgetHelper.fromType("Slider").defaultConfig(density));
                break;
        }
        // Closes the dialog after a single pick, so each opening adds at most one widget.
        getDialog().cancel();
    };

    /**
     * The panel id goes into the arguments bundle, which the framework keeps when it recreates the
     * fragment with its no-argument constructor.
     */
    public static AddWidgetFragment newInstance(String panelId) {
        AddWidgetFragment f = new AddWidgetFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("panelId", panelId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate()");
        // Needs the arguments set by newInstance; otherwise getArguments() returns null and this
        // line throws.
        mPanelId = getArguments().getString("panelId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // There is no parent here because the AlertDialog supplies the container for this view.
        View container = inflater.inflate(R.layout.dlg_add_widget, null);

        Resources res = getResources();
        builder.setView(container)
                .setTitle(res.getString(R.string.dlg_add_widget_title))
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        // Together with setCancelable(true), this lets a tap outside the dialog or the back key
        // close it without adding anything.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        // A saved id from an earlier instance replaces the value read from the arguments.
        if (savedInstanceState != null) {
            mPanelId = savedInstanceState.getString("panelId");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart()");
        init();
    }

    /**
     * Save the state of the dialog when paused or rotated
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onSaveInstanceState");
        // Pairs with the restore in onActivityCreated under the same "panelId" key.
        savedInstanceState.putString("panelId", mPanelId);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Initializes the dialog
     */
    private void init() {
        Dialog container = getDialog();
        // Each id must exist in dlg_add_widget; a missing one makes findViewById return null, and
        // the call that sets the listener then throws.
        int[] ids = new int[]{
                R.id.button_widget,
                R.id.textview_widget,
                R.id.progressbar_widget,
                R.id.toggle_button_widget,
                R.id.seekbar_widget
        };
        for (int id : ids) {
            View v = container.findViewById(id);
            v.setOnClickListener(mWidgetClickListener);
        }
    }

    /**
     * Highlights the selected widget
     * @param v Clicked view
     */
    private void setSelected(final View v) {
        // The background change stays on this view only for the short time before the dialog is
        // cancelled.
        v.setBackgroundResource(R.drawable.widget_selected_bg);
    }
}
