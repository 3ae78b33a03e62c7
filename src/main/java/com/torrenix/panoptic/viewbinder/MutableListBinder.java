/*
 * Binds a model's list choice to a Spinner whose items come from the model at bind time. The
 * model's value is the selected position as a number, and a user's pick is written back as a
 * Double of that position. The spinner's tag under spin_list_binder marks a selection made by
 * updateView, so the onItemSelected that follows it is not sent back to the model.
 */
package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.torrenix.panoptic.R;
import com.torrenix.panoptic.driver.Model;

import java.util.List;

import trikita.log.Log;

public class MutableListBinder extends BaseViewBinder {
	private static final String tag = "MutableListBinder";


	private AdapterView.OnItemSelectedListener mSelectListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			Log.d(tag, "onItemSelected pos="+pos);
			// The tag holds the position set by updateView(), so that selection is not written back
			if ((int)parent.getTag(R.id.spin_list_binder) != pos) {
				Log.d(tag, "tag != pos");
				mModel.set(Double.valueOf(pos), mArgs);
			} else {
				// Clearing the tag to -1 lets later user picks through. For example, updateView
				// with 2 sets the tag to 2, and its own onItemSelected(2) resets it. A user pick
				// of 3 then sets 3.0.
				parent.setTag(R.id.spin_list_binder, -1);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}		
	};

	
	public MutableListBinder(Context c, Model m) {
		mModel = m;
		mContext = c;
	}
	
	/**
	 * Set in bind from the model and reused by each adapter that updateView builds.
	 */
	private List<String> mItems;
	
	
	@Override
	public void bind(View v) {
		super.bind(v);
		mItems = mModel.getItems();
		mView = v;
		Spinner spinner = (Spinner) mView;					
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
		spinner.setOnItemSelectedListener(mSelectListener);
		mModel.watch(mListener, mArgs);
	}


	@Override
	public View bind() {
		super.bind();
		Spinner spinner = new Spinner(mContext);
		bind(spinner);	
		return spinner;
	}


	@Override
	protected void updateView(Object value) {
		mHandler.post(() -> {
			// A null value, no selection yet, shows the first item.
			int pos = value == null ? 0 : ((Number)value).intValue();
			// Also false when mItems is null, in which case nothing is shown.
			if (!(mItems instanceof List)) {
				Log.d(tag, "invalid value class, string array expected");
			} else if (((Spinner) mView).getAdapter() == null || ((Spinner) mView).getSelectedItemPosition() != pos) {
				ArrayAdapter adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, mItems);
				Spinner spinner = (Spinner) mView;
				spinner.setAdapter(adapter);
				// Set before setSelection so the listener sees the mark when the resulting
				// selection event arrives.
				spinner.setTag(R.id.spin_list_binder, pos);
				spinner.setSelection(pos);				
			}			
		});
	}	
}
