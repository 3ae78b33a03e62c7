/*
 * A confirmation dialog that asks whether a model name should become the widget text. The name
 * arrives through the newInstance arguments, is read in onCreate, and is also saved to and
 * restored from the instance-state bundle. onCreateDialog only inflates the layout, and onStart
 * wires the buttons once the dialog's views exist. Yes posts E.WidgetTextSet with the name on the
 * default EventBus. Either button stores the choice as a preference when "don't ask again" is
 * checked, then dismisses the dialog.
 */
package com.torrenix.panoptic.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class ModelTextSetterFragment extends DialogFragment {
	
	private static final String tag = "ModelTextSetterFragment";

	private String mModelName;
	
	public static ModelTextSetterFragment newInstance(String modelName) {
		ModelTextSetterFragment f = new ModelTextSetterFragment();
		
        // Keeping the name in the arguments means it is still available when the framework
        // recreates the fragment.
        Bundle bundle = new Bundle(1);
        bundle.putString("modelName", modelName);
        f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mModelName = getArguments().getString("modelName");
		
		Log.d(tag, "onCreate " + mModelName);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Null parent, because the AlertDialog supplies its own container for the view passed to
		// setView.
		View container = getActivity().getLayoutInflater().inflate(R.layout.dlg_set_model_as_widget_text, null);
		Resources res = getResources();
		
		builder.setView(container)
			.setTitle(res.getString(R.string.dlg_set_model_as_widget_text_title))
			.setCancelable(true);
		
		final AlertDialog dialog = builder.create();
		// Cancelling by back or an outside touch posts no event and writes no preference.
		dialog.setCanceledOnTouchOutside(true);
		
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.d(tag, "onActivityCreated");
		
		if (savedInstanceState != null) {
			// The saved value uses the same key as the argument and overrides the one read in
			// onCreate.
			mModelName = savedInstanceState.getString("modelName");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(tag, "onStart()");
		// Listeners are bound on every start; getDialog already returns the dialog built in
		// onCreateDialog by this point.
		init();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		Log.d(tag, "onSaveInstanceState");
		
		savedInstanceState.putString("modelName", mModelName);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void init() {
		// Views are looked up on the dialog, since the layout was handed to the builder rather
		// than returned from onCreateView.
		Dialog container = getDialog();
		final CheckBox checkBox = (CheckBox) container.findViewById(R.id.chbox_dont_ask_again);
		
		final Button yesBtn = (Button) container.findViewById(R.id.btn_yes);
		yesBtn.setOnClickListener((view) -> {
				// Set widget text to model name
				EventBus.getDefault().post(new E.WidgetTextSet(mModelName));
			
				// The preference is written only when the box is ticked, so the key stays absent
				// until the user opts out of being asked.
				if (checkBox.isChecked()) {
					setOptionAsDefault(true);
				}
				getDialog().dismiss();
			});
		
		final Button noBtn = (Button) container.findViewById(R.id.btn_no);
		noBtn.setOnClickListener((view) -> {
				if (checkBox.isChecked()) {
					setOptionAsDefault(false);
				}
				getDialog().dismiss();
			});
		
	}
	
	private void setOptionAsDefault(boolean setModelAsText) {
		// Set default option: set model name as widget text
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("setModelNameAsText", setModelAsText);
		// commit writes to storage synchronously on the calling thread before the dialog is
		// dismissed.
		editor.commit();
	}

}
