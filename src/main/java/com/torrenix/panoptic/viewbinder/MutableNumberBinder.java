package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import com.torrenix.panoptic.driver.Model;

public class MutableNumberBinder extends BaseViewBinder {
	private static final String tag = "MutableNumberBinder";

	public MutableNumberBinder(Context c, Model m) {
		mModel = m;
		mContext = c;
	}


	@Override
	public void bind(View v) {
		super.bind(v);
		mView = v;
		SeekBar sbar = (SeekBar) mView;					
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
		sbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				if (fromUser) {		// Only potentially set new value if user moved slider
					// Validation may reject or adjust the progress. Only a Double result is set,
					// and the slider then jumps to it. That setProgress calls back with fromUser
					// false, so it does not loop.
					// Progress counts from the range's start: 5 on a range from 10 is 15.
					Object val = mModel.validate(Double.valueOf(sb.getProgress() + Math.round(mModel.getFrom())), null);
					if (val != null && val instanceof Double) {
						mModel.set(val, mArgs);
						sb.setProgress(((Number)val).intValue() - Math.round(mModel.getFrom()));
					}							
				}				
			}		

			@Override
			public void onStartTrackingTouch(SeekBar sb) {}

			@Override
			public void onStopTrackingTouch(SeekBar sb) {}
		});
		mModel.watch(mListener, mArgs);
	}


	@Override
	protected void updateView(Object value) {
		mHandler.post(() -> {
			if (value != null) {
				// E.g. from 0.4 and to 10.6 give max 11 - 0 = 11. Progress is the value less from.
				int max = Math.round(mModel.getTo()) - Math.round(mModel.getFrom());
				SeekBar sbar = (SeekBar)mView;
				sbar.setMax(max);
				if (mModel.getStep() != 0f) {
					sbar.incrementProgressBy(Math.round(mModel.getStep()));
				}
				// The value must parse as a float; 7.6 shows as 8.
				sbar.setProgress(Math.round(Float.valueOf(value.toString())) - Math.round(mModel.getFrom()));
			}
		});
	}


	@Override
	public View bind() {
		super.bind();
		SeekBar sbar = new SeekBar(mContext);
		bind(sbar);	
		return sbar;
	}
}
