/*
 * Shows a Model's value in a TextView by substituting it into a text template. bind() first brings
 * the view up to date with the model's current value and its enabled and shown state, then
 * registers a listener that keeps it updated. Every text change is posted through mHandler rather
 * than applied directly.
 */
package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torrenix.panoptic.R;
import com.torrenix.panoptic.driver.Model;

/**
 * Binder between a Model and a TextView showing its value
 */
public class StringBinder extends BaseViewBinder {

	private static final String tag = StringBinder.class.getSimpleName();
	
	private String mText;
	
	public StringBinder(Context c, Model m) {
		mModel = m;
		mContext = c;
		// The starting template is "%" followed by a string resource, and setText can replace it.
		mText = "%" + mContext.getString(R.string.assigned_model_value_mark);
	}
	
	@Override
	public void bind(final View v) {
		super.bind(v);
		
		mView = v;
		mListener = new Model.Listener() {
			@Override
			public void onValueChange(Model m, Object newValue) {
				updateView(newValue);
			}
			@Override
			public void onStateChange(Model m, boolean enabled, boolean showed) {
				updateView(enabled, showed);
			}
        };
        
		// update UI before we start watching, to make sure view is up to
		// date before we fire
		updateView(mModel.get(mArgs));
		updateView(mModel.enabled(), mModel.shown());
		mModel.watch(mListener, mArgs);
	}

	@Override
	protected void updateView(final Object newValue) {
		mHandler.post(() -> {
			// Every "%v" in the template is replaced, and a null value shows as "nil". mText is
			// read when the posted task runs, so a setText call made before then still takes
			// effect.
			String str = mText.replace("%v", newValue == null ? "nil" : newValue.toString());
			((TextView) mView).setText(str);
		});
	}

	@Override
	public View bind() {
		super.bind();
		TextView textView = new TextView(mContext);
		// The new TextView is wired through bind(View), so this path gets the same initial sync
		// and watch.
		bind(textView);
		return textView;
	}

	public void setText(String text) {
		mText = text;
	}

}
