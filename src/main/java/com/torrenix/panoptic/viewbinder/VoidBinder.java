package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.torrenix.panoptic.driver.Model;

/**
 * Binder between a Model and a Button view; clicking the button sets the model
 */
public class VoidBinder extends BaseViewBinder {

	private static final String tag = VoidBinder.class.getSimpleName();
	
	public VoidBinder(Context c, Model m) {
		mModel = m;
		mContext = c;
	}

	@Override
	public void bind(final View v) {
        super.bind(v);

		mView = v;
		final Button btn = (Button) mView;
		mListener = new Model.Listener() {
			@Override
			public void onValueChange(Model m, Object newValue) {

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
		// update model
		btn.setOnClickListener(v1 -> {
            // Each click sets the model to null. The click itself is the signal, not the value.
            mModel.set(null, mArgs);
        });
        mModel.watch(mListener, mArgs);
	}

	/**
	 * No-op: the button's label never reflects the model value.
	 */
	@Override
	protected void updateView(final Object newValue) {
	}

	@Override
	public View bind() {
		super.bind();
		Button button = new Button(mContext);
		bind(button);
		return button;
	}

}
