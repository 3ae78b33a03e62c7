/*
 * Asks the user to confirm removing a panel, a trial driver, or one or a group of widgets, with a
 * checkbox to stop asking next time. The target is chosen by precedence: a non-null panel id wins,
 * then a non-null driver id, then the group flag picks group or single widget removal. onCreate
 * reads the target from the arguments, and onActivityCreated overrides it from saved state.
 * onStart calls init, which sets the message, title and buttons to match the target. Yes stores
 * the ask-again flag, removes or posts the removal and cancels; No only cancels.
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
import android.widget.TextView;
import android.widget.Toast;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class RemoveConfirmFragment extends DialogFragment {
	private static final String tag = "RemoveConfirmFragment";

	private String mPanelId;
	private boolean mWidgetGroupRemoving;
	private String mDriverId;

	/**
	 * Pass null for both ids to remove widgets; group then picks all or one, e.g. (null, true,
	 * null) later posts WidgetRemoved(true).
	 */
	public static RemoveConfirmFragment newInstance(String panelId, boolean group, String driverId) {
		RemoveConfirmFragment f = new RemoveConfirmFragment();
		Bundle bundle = new Bundle(2);
		bundle.putString("panelId", panelId);
		bundle.putBoolean("widgetGroupRemoving", group);
		bundle.putString("driverId", driverId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate()");
		mPanelId = getArguments().getString("panelId");
		// A missing flag defaults to false, which means a single widget.
		mWidgetGroupRemoving = getArguments().getBoolean("widgetGroupRemoving", false);
		mDriverId = getArguments().getString("driverId");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(tag, "onCreateDialog()");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View container = getActivity().getLayoutInflater().inflate(R.layout.dlg_remove_panel_confirm, null);
		Resources res = getResources();
		// This generic title is replaced in init by one that matches the target.
		builder.setView(container)
		.setTitle(res.getString(R.string.dlg_remove_title));
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		if (savedInstanceState != null) {
			// Restore saved removal target.
			mPanelId = savedInstanceState.getString("panelId");
			mWidgetGroupRemoving = savedInstanceState.getBoolean("widgetGroupRemoving", false);
			mDriverId = savedInstanceState.getString("driverId");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart()");
		init();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState");
		// All three values are saved, so a recreated dialog acts on the same target as before.
		savedInstanceState.putString("panelId", mPanelId);
		savedInstanceState.putBoolean("widgetGroupRemoving", mWidgetGroupRemoving);
		savedInstanceState.putString("driverId", mDriverId);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void init() {
		Dialog dialog = getDialog(); 
		// set text in message
		Resources res = getResources();
		TextView message = (TextView) dialog.findViewById(R.id.tv_message);
		// Only mDriverId picks the message: non-null gives the trial driver warning, otherwise the
		// generic question, whatever mPanelId holds.
		if (mDriverId != null)
			message.setText(res.getString(R.string.trial_driver_removal_warning));
		else
			message.setText(res.getString(R.string.are_you_sure_text));

		// $ checkbox
		final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.chbox_dont_ask_again);
		// $ yes button
		Button yesBtn = (Button) dialog.findViewById(R.id.btn_yes);
		yesBtn.setOnClickListener(v -> {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The stored flag is the inverse of the checkbox, so ticking it writes false. Each
			// target kind has its own key, chosen with the same precedence as the removal below.
			SharedPreferences.Editor editor = prefs.edit();
			// remember flag
			if (mPanelId != null)
				editor.putBoolean("askPanelRemoveConfirmation", !checkBox.isChecked());
			else if (mDriverId != null)
				editor.putBoolean("askTrialDriverRemoveConfirmation", !checkBox.isChecked());
			else
				editor.putBoolean("askWidgetRemoveConfirmation", !checkBox.isChecked());
			// commit writes synchronously, so the preference is stored before the removal starts.
			editor.commit();
			// Only a panel is removed directly, through the panel manager; driver and widget
			// removals are posted on the event bus for subscribers to carry out.
			if (mPanelId != null)
				App.getPanelManager().remove(mPanelId);
			else if (mDriverId != null) {
				Log.d(tag, "removing driver " + mDriverId + "..");
				EventBus.getDefault().post(new E.PurchaseRemoved(mDriverId));
				Toast.makeText(getActivity(), getString(R.string.purchase_removing_notification), 
						Toast.LENGTH_LONG).show();
			}
			else if (mWidgetGroupRemoving) 
				EventBus.getDefault().post(new E.WidgetRemoved(true));
			else
				EventBus.getDefault().post(new E.WidgetRemoved(false));
			// close dialog
			getDialog().cancel();
		});
		// $ no button
		Button noBtn = (Button) dialog.findViewById(R.id.btn_no);
		noBtn.setOnClickListener(v -> {
			// Cancelling here leaves the preferences and the target untouched.
			getDialog().cancel();
		});
		// title
		if (mPanelId != null)
			dialog.setTitle(res.getString(R.string.dlg_remove_panel_title));
		else if (mDriverId != null)
			dialog.setTitle(res.getString(R.string.dlg_remove_trial_driver_title));
		else if (mWidgetGroupRemoving)
			dialog.setTitle(res.getString(R.string.dlg_remove_widgets_title));
		else
			dialog.setTitle(res.getString(R.string.dlg_remove_widget_title));
	}

}
