package com.torrenix.panoptic.viewbinder;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torrenix.panoptic.driver.Model;

import trikita.log.Log;

/**
 * Two-way binding of a string model to an EditText, with model validation on each edit.
 */
public class MutableStringBinder extends BaseViewBinder {
	private static final String tag = "MutableStringBinder";
	/** True while updateView shows the model's value, so that only typed text reaches the model. */
	private boolean mShowing;

	public MutableStringBinder(Context c, Model m) {
		mModel = m;
		mContext = c;
	}


	@Override
	public void bind(View v) {
		super.bind(v);

		mView = v;
		EditText edt = (EditText) mView;					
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

		edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (mShowing) {
					return;
				}
				edt.removeTextChangedListener(this);		// So that we don't get notified of a change when we update it!
				// A model with a validation function can change the input value before it is accepted
				Object res = mModel.validate(s.toString(), null);
				// A non-String result rejects the edit: the model is unchanged and the text stays
				// as typed.
				if (res instanceof String) {
					mModel.set(res, mArgs);
					// Replace the text only when validation altered it.
					if (!s.toString().equals(res)) {	
						Log.d(tag, "text changed after validation. Set new value in edittext");
						edt.setText((String)res);
						// Restart input so the IME picks up the replaced text
						InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.restartInput(edt);
					}
					// E.g. typing one char at 3 puts the cursor at 4; if validation shortened the
					// text to 2 chars, at 2.
					edt.setSelection(Math.min(start+count, ((String)res).length()));		// Reset position if needed
				}
				edt.addTextChangedListener(this);			
			}		
		});

		// Unknown types keep the EditText default. Password uses setInputType so the text is also
		// masked.
		if (mModel.getInputType().equals("default")) {
			Log.d(tag, "default keyboard for "+mModel.getName());
			edt.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		} else if (mModel.getInputType().equals("numeric")) {
			Log.d(tag, "number keyboard for "+mModel.getName());
			edt.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (mModel.getInputType().equals("password")) {
			Log.d(tag, "password keyboard for "+mModel.getName());
			edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);		
		}
		
		mModel.watch(mListener, mArgs);
	}


	@Override
	protected void updateView(Object value) {
		mHandler.post(() -> {		
			Log.d(tag, "updateView");
			String text = value == null ? "nil" : value.toString();
			// The text shown is not set again, so the cursor stays where the user is typing.
			if (!((EditText)mView).getText().toString().equals(text)) {
				mShowing = true;
				((EditText)mView).setText(text);
				mShowing = false;
			}
			InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.restartInput((EditText)mView);
		});
	}


	@Override
	public View bind() {
		super.bind();
		EditText editText = new EditText(mContext);
		// Touch-focusable so it can take keyboard input.
		editText.setFocusableInTouchMode(true);
		editText.setFocusable(true);
		bind(editText);	
		return editText;
	}

}
