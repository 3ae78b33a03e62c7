/*
 * Shows a feedback text field and submit button with up navigation in the action bar. The submit
 * click only writes a log line. Subclasses get showDialog and hideDialog for a blocking progress
 * dialog.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import trikita.log.Log;

public class SubmitFeedbackActivity extends Activity {
	private static final String tag = "SubmitFeedbackActivity";
	private EditText mCommentEditText;
	private Button mSubmitFeedbackButton;
	protected ProgressDialog mVerificationProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// The action bar is set up before setContentView.
		final ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		setContentView(R.layout.act_submit_feedback);

		mCommentEditText = (EditText) findViewById(R.id.et_feedback);
		mSubmitFeedbackButton = (Button) findViewById(R.id.btn_feedback);
		mSubmitFeedbackButton.setOnClickListener(view -> {
			Log.d(tag, "Submitting Feedback");
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean res;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				// Returning true marks the up press as consumed, so the base class does not handle
				// it.
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}

		return res;
	}

	/**
	 * Not cancelable, so it stays until hideDialog is called; each call replaces the field with a
	 * new dialog.
	 */
	protected void showDialog() {
		mVerificationProgressDialog = new ProgressDialog(this);
		mVerificationProgressDialog.setCancelable(false);
		mVerificationProgressDialog.setTitle("");
		mVerificationProgressDialog.setMessage("Processing Feedback");
		mVerificationProgressDialog.show();
	}

	protected void hideDialog() {
		// Needs a prior showDialog, since the field is only assigned there and is null before.
		mVerificationProgressDialog.dismiss();
	}
}
