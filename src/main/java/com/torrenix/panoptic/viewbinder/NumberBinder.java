/*
 * Shows a read-only model number, as text from a template by default, or as the fill of a
 * ProgressBar when bind(View) is given one. Updates are posted through mHandler and read mText
 * only when they run, so a setText made before then still applies.
 */
package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrenix.panoptic.R;
import com.torrenix.panoptic.driver.Model;

import trikita.log.Log;

public class NumberBinder extends BaseViewBinder {
	private static final String tag = "NumberBinder";
	/**
	 * Template in which every "%v" is replaced with the value; for example, "Speed: %v" with 3.5
	 * shows "Speed: 3.5".
	 */
	private String mText; 

	public NumberBinder(Context c, Model m) {
		mModel = m;
		mContext = c;
		mText = "%"+mContext.getString(R.string.assigned_model_value_mark);
	}


	@Override
	public void bind(View v) {
		super.bind(v);
		mView = v;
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
		mModel.watch(mListener, mArgs);
	}


	@Override
	protected void updateView(Object value) {
		mHandler.post(() -> {
			// A null value leaves the view as it last was.
			if (value != null) {
				Log.d(tag, "updateView "+value);
				if (mView instanceof TextView) {
					String text = mText;
					text = text.replace("%v", value == null ? "nil" : value.toString());
					((TextView)mView).setText(text);
				} else if (mView instanceof ProgressBar) {
					ProgressBar bar = ((ProgressBar)mView);
					// Same range rule as MutableNumberBinder: round(to) - round(from), with the
					// value less from.
					int max = Math.round(mModel.getTo()) - Math.round(mModel.getFrom());
					// For example, from 10 to 110 with value 42.6 gives max 100 and progress 43 -
					// 10 = 33.
					bar.setMax(max);
					if (mModel.getStep() != 0f) {
						bar.incrementProgressBy(Math.round(mModel.getStep()));
					}
					try {
						// A value whose text is not a number empties the bar instead of failing
						// the posted update.
						bar.setProgress(Math.round(Float.valueOf(value.toString())) - Math.round(mModel.getFrom()));
					} catch (NumberFormatException ex) {			
						ex.printStackTrace();
						bar.setProgress(0);
					}
				}					
			}			
		});
	}


	@Override
	public View bind() {
		super.bind();
		TextView textView = new TextView(mContext);
		bind(textView);	
		return textView;
	}


	public void setText(String text) {
		mText = text;
	}
}
