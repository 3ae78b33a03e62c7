/*
 * Shows a dialog for editing one panel's name and published flag, and shows the panel's revision.
 * newInstance packs the id, name and flag into arguments, which onCreate reads. If there is saved
 * state, onActivityCreated replaces those values with what onSaveInstanceState took from the
 * widgets. onStart calls init, which fills the views from these fields and the panel manager. Done
 * writes the trimmed name and toggle state back through setSettings, then cancels the dialog.
 */
package com.torrenix.panoptic.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.R;

import trikita.log.Log;

public class PanelSettingsFragment extends DialogFragment {
	private static final String tag = "PanelSettingsFragment";

	private String mPanelId;
	private String mPanelName;
	private boolean mPublished;

	/**
	 * Stores the three values as fragment arguments, so a fragment recreated by the system gets
	 * them back in onCreate.
	 */
	public static PanelSettingsFragment newInstance(String id, String name, boolean published) {
		PanelSettingsFragment f = new PanelSettingsFragment();
		Bundle bundle = new Bundle(3);
		bundle.putString("panelId", id);
		bundle.putString("panelName", name);
		bundle.putBoolean("isPublished", published);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate()");
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		mPanelId = args.getString("panelId");
		mPanelName = args.getString("panelName");
		// An absent flag defaults to true, so the toggle starts checked unless the arguments say
		// otherwise.
		mPublished = args.getBoolean("isPublished", true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Inflated with no parent because the AlertDialog hosts it; its widgets are looked up
		// later through getDialog in init, not here.
		View container = getActivity().getLayoutInflater().inflate(R.layout.dlg_panel_settings, null);
		Resources res = getResources();
		builder.setView(container)
		.setTitle(res.getString(R.string.dlg_panel_settings_title))
		.setCancelable(true);
		AlertDialog dialog = builder.create();
		// Touching outside cancels without calling setSettings, like Back; only the Done button
		// writes the edits.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		// Saved values take precedence over the arguments, so an unsaved name typed before a
		// rotation is shown again.
		if (savedInstanceState != null) {
			// Restore saved panel state.
			mPanelId = savedInstanceState.getString("panelId");
			mPanelName = savedInstanceState.getString("panelName");
			mPublished = savedInstanceState.getBoolean("isPublished", true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart()");
		// super.onStart shows the dialog, so init can find its views by id; it runs at each start
		// and rebinds the Done listener each time.
		init();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState");
		// The edits so far are kept, so that init shows them again after a restart or recreation.
		mPanelName = ((EditText) getDialog().findViewById(R.id.edt_panel_name)).getText().toString();
		mPublished = ((ToggleButton) getDialog().findViewById(R.id.btn_toggle_publish)).isChecked();
		savedInstanceState.putString("panelId", mPanelId);
		savedInstanceState.putString("panelName", mPanelName);
		savedInstanceState.putBoolean("isPublished", mPublished);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void init() {
		Dialog container = getDialog(); 
		TextView tv = (TextView) container.findViewById(R.id.tv_panel_revision);
		// The revision is read from the panel manager at each start rather than kept in state, so
		// it shows the panel's current revision.
		tv.setText(getResources().getString(R.string.panel_revision_prefix) + " " + App.getPanelManager().get(mPanelId).getRevision());
		final EditText edt = (EditText) container.findViewById(R.id.edt_panel_name);
		edt.setText(mPanelName);
		// Puts the cursor after the last character, e.g. at position 7 for "Kitchen".
		edt.setSelection(edt.getText().length());
		final ToggleButton toggle = (ToggleButton) container.findViewById(R.id.btn_toggle_publish);
		toggle.setChecked(mPublished);
		// Done button
		Button btn = (Button) container.findViewById(R.id.btn_done);
		btn.setOnClickListener(v -> {
			// The name is trimmed, so "  Hall " is stored as "Hall"; the published flag is read
			// from the toggle at click time, not from mPublished.
			App.getPanelManager().get(mPanelId).setSettings(edt.getText().toString().trim(), 
					toggle.isChecked());
			getDialog().cancel();
		});
	}

}
