/*
 * Binds a model's boolean to a CheckBox in both directions: model changes are posted to the box,
 * and the user's ticks are written back with set. The checked-change listener is itself posted
 * after the first two updates, so the initial value is shown before any listener exists. mShowing
 * covers the updates that come later.
 */
package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenix.panoptic.driver.Model;

public class MutableBooleanBinder extends BaseViewBinder {
	private static final String tag = "MutableBooleanBinder";
	/** True while updateView shows the model's value, so that setChecked is not written back. */
	private boolean mShowing;

	public MutableBooleanBinder(Context c, Model m) {
		mModel = m;
		mContext = c;
	}


	@Override
	public void bind(View v) {
		super.bind(v);
		mView = v;
		CompoundButton btn = (CompoundButton) mView;					
		mListener = new Model.Listener() {
			@Override
			public void onValueChange(Model m, Object value) {
				updateView(value);
			}
			
			@Override
			public void onStateChange(Model m, boolean enabled, boolean visible) {
				updateView(enabled, visible);
			}
		};					
		updateView(mModel.get(mArgs));
		updateView(mModel.enabled(), mModel.shown());
		// Only the user's changes are written back, not the model's values that updateView shows.
		mHandler.post(() -> 
			btn.setOnCheckedChangeListener((button, isChecked) -> {
				if (!mShowing) {
					mModel.set(isChecked, mArgs);
				}
			})
		);
		mModel.watch(mListener, mArgs);
	}


	@Override
	protected void updateView(Object value) {
		mHandler.post(() -> {
			// A null value leaves the box as it is.
			if (value != null) {
				mShowing = true;
				((CompoundButton)mView).setChecked(Boolean.valueOf(value.toString()));
				mShowing = false;
			}			
		});
	}


	@Override
	public View bind() {
		super.bind();
		CheckBox chbox = new CheckBox(mContext);
		bind(chbox);	
		return chbox;
	}
	
	
	@Override
	public View getLayout(View boundView) {
		// No orientation is set, so the row is horizontal: the caption, with width 0 and weight 1,
		// takes the spare width and pushes the box to the right with a gap of 20.
		LinearLayout layout = new LinearLayout(mContext);
		TextView tv = new TextView(mContext);
		tv.setText(mModel.getName().toUpperCase());
		tv.setTypeface(null, Typeface.BOLD);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f); 
		layout.addView(tv);
		layout.addView(boundView);
		params.setMargins(0,0,20,10);
		tv.setLayoutParams(params);	
		return layout;
	}
}
