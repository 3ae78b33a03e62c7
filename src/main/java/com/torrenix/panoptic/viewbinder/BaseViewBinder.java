/*
 * Base for binders that tie one Model to one Android view. A subclass's bind creates or takes the
 * view, shows the model's current value and state, then watches the model so later changes are
 * posted through mHandler to the view. unbind undoes the watch. setArgs must come before bind,
 * since mArgs is passed to get, set and watch. Factory picks the subclass from the model's type.
 */
package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrenix.panoptic.driver.Model;

public abstract class BaseViewBinder {
	private static final String tag = "BaseViewBinder";

	protected Model.Listener mListener;
	protected View mView;
	protected Context mContext;
	protected Model mModel;
	protected Object[] mArgs;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * constructs the binder; every view update goes through it.
	 */
	protected Handler mHandler = new Handler();


	/**
	 * Only rejects a second binding and leaves mView null; each subclass calls this first and then
	 * stores the view itself.
	 */
	public void bind(View v) {
		if (mView != null) {
			throw new RuntimeException("Attempt to set multiple view object in ViewBinder instance");
		}
	}


	/**
	 * Pending posted updates are dropped before mView is cleared, so none runs against a null
	 * view; needs a prior bind, since mListener is set there.
	 */
	public void unbind() {
		mHandler.removeCallbacksAndMessages(null);
		mModel.unwatch(mListener);
		mView = null;
	}


	/**
	 * Subclasses call this for the same check, then build their own view and pass it to
	 * bind(View); here it returns null.
	 */
	public View bind() {
		if (mView != null) {
			throw new RuntimeException("Attempt to set multiple view object in ViewBinder instance");
		}
		return null;
	}


	public void setArgs(Object[] args) {
		mArgs = args;
	}
	
	
	/**
	 * Returns layout with caption header and passed view.
	 * @param boundView
	 * @return
	 */
	public View getLayout(View boundView) {
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(mContext);
		tv.setText(mModel.getName().toUpperCase());
		tv.setTypeface(null, Typeface.BOLD);

		// One params object serves both caption and bound view: full width, wrapped height and a
		// bottom margin of 10.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT); 
		layout.addView(tv);
		layout.addView(boundView);
		params.setMargins(0,0,0,10);
		tv.setLayoutParams(params);
		boundView.setLayoutParams(params);
		return layout;
	}


	protected void updateView(boolean enabled, boolean visible) {
		mHandler.post(() -> {
			mView.setEnabled(enabled);
			// INVISIBLE rather than GONE, so a hidden view keeps its space in the layout.
			mView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);	
		});
	}
	

	protected abstract void updateView(Object value);


	public static class Factory {
		public static BaseViewBinder create(Context c, Model m) {
			BaseViewBinder binder;
			switch (m.getType()) {
			case Model.VOID: 
				binder = new VoidBinder(c, m);
				break;
			case Model.STRING: 
				binder = new StringBinder(c, m);
				break;
			case Model.MUTABLE_STRING: 
				binder = new MutableStringBinder(c, m);
				break;
			case Model.NUMBER: 
				binder = new NumberBinder(c, m);
				break;
			case Model.MUTABLE_NUMBER: 
				binder = new MutableNumberBinder(c, m);
				break;
			case Model.MUTABLE_BOOLEAN: 
				binder = new MutableBooleanBinder(c, m);
				break;
			case Model.MUTABLE_LIST: 
				binder = new MutableListBinder(c, m);
				break;
			// Unknown types give a null binder, which the caller must check.
			default:
				binder = null;
			}
			return binder;
		}	
	}
}
