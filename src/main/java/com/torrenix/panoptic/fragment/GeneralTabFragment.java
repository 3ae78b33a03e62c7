/*
 * Edits a widget's position and size on the panel through four pixel fields (x, y, width and
 * height), and stores them as fractions of the panel size. onStart reloads the config, fills the
 * range labels and the fields, and registers on the event bus. onStop unregisters, detaches the
 * field listeners and saves whatever the focused field holds. A field is checked when it loses
 * focus or when the keyboard's done action fires. A value in range moves or resizes the rect,
 * saves it and refreshes the labels; a value out of range restores the old number and shows a
 * toast. A WidgetModified event for this widget rebuilds the views from the new config.
 */
package com.torrenix.panoptic.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class GeneralTabFragment extends Fragment implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

	private static final String tag = "GeneralTabFragment";

	private String mWidgetId;
	private WidgetConfig mWidgetConfig;
	/**
	 * Holds the range labels for x, y, width and height; setupViews rebuilds the array and
	 * updateMinMaxText writes into it.
	 */
	private TextView[] mMinMaxViews;

	public static GeneralTabFragment newInstance(String widgetId) {
		GeneralTabFragment f = new GeneralTabFragment();

		Bundle args = new Bundle();
		args.putString("widgetId", widgetId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(tag, "onCreate");

		mWidgetId = getArguments().getString("widgetId");
		mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View scrollableLayout = inflater.inflate(R.layout.l_widget_editor_tab, container, false);
		FrameLayout lContainer = (FrameLayout) scrollableLayout.findViewById(R.id.l_container);

		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(margin, margin, margin, margin);
		View v = inflater.inflate(R.layout.frg_general_tab, container, false);
		v.setLayoutParams(params);

		lContainer.addView(v);
		return scrollableLayout;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		// Restores only the id; onStart loads the config for it.
		if (savedInstanceState != null) {
			mWidgetId = savedInstanceState.getString("widgetId");
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart");

		mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
		setupViews();

		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(tag, "onStop");

		// Listeners are detached first, so no focus change during teardown reaches
		// validateInputValues; saveConfig then stores the value still in the focused field.
		EventBus.getDefault().unregister(this);
		disableEditTextEvents();
		saveConfig();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState");
		savedInstanceState.putString("widgetId", mWidgetId);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void setupViews() {
		View v = getView();
		mMinMaxViews = new TextView[] {
				(TextView) v.findViewById(R.id.tv_x_title),
				(TextView) v.findViewById(R.id.tv_y_title),
				(TextView) v.findViewById(R.id.tv_width_title),
				(TextView) v.findViewById(R.id.tv_height_title) };

		updateMinMaxText();

		int[] edtIds = { R.id.edt_x, R.id.edt_y, R.id.edt_width, R.id.edt_height };
		for (final int viewId : edtIds)
			setupEditText(v, viewId);
	}

	private void setupEditText(View root, final int viewId) {
		final EditText edt = (EditText) root.findViewById(viewId);
		edt.setOnFocusChangeListener(this);
		edt.setOnEditorActionListener(this);

		// The rect is read when the field is set up. The text is set in a runnable posted to the
		// view's queue, so it runs after the current UI pass, using values from the config as it
		// was at setup time.
		final Rect r = WidgetHelper.from(mWidgetConfig).getRect();
		edt.post(new Runnable() {
			@Override
			public void run() {
				switch (viewId) {
				case R.id.edt_x:
					edt.setText("" + r.left);
					break;
				case R.id.edt_y:
					edt.setText("" + r.top);
					break;
				case R.id.edt_width:
					edt.setText("" + r.width());
					break;
				case R.id.edt_height:
					edt.setText("" + r.height());
					break;
				}
			}
		});
	}

	/**
	 * Removes both listeners from all four fields. It is used on stop and before setupViews
	 * attaches the listeners again after a WidgetModified event.
	 */
	public void disableEditTextEvents() {
		View v = getView();
		int[] edtIds = { R.id.edt_x, R.id.edt_y, R.id.edt_width, R.id.edt_height };
		for (int viewId : edtIds) {
			EditText edt = (EditText) v.findViewById(viewId);
			edt.setOnFocusChangeListener(null);
			edt.setOnEditorActionListener(null);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only losing focus triggers a check; gaining focus does nothing.
		if (!hasFocus) {
			int input = parseInput((EditText) v);
			validateInputValues((EditText) v, input);
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			int input = parseInput(v);
			validateInputValues((EditText) v, input);
		}

		// Returning false leaves the event unconsumed, so the default done handling, such as
		// hiding the soft keyboard, still runs.
		return false;
	}

	/** The field's number; text that is none (empty, "-", too long) gives -1, which no range takes. */
	private static int parseInput(TextView edt) {
		try {
			return Integer.parseInt(edt.getText().toString());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Writes each label's allowed range in pixels. X runs from 0 to the panel width minus the
	 * widget width. Width runs from the minimum width times density to the smaller of the maximum
	 * width times density and the room right of the left edge. Example: a 1080 px panel, a rect
	 * with left 100 and width 300, density 2.0, minimum 50 and maximum 400 give X from 0 to 780
	 * and width from 100 to min(800, 980) = 800. Y and height follow the same rules.
	 */
	private void updateMinMaxText() {
		Resources res = getActivity().getResources();

		String setFromText = res.getString(R.string.set_from_text);
		String setToText = res.getString(R.string.set_to_text);
		String widthText = res.getString(R.string.width_title);
		String heightText = res.getString(R.string.height_title);

		WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
		Rect r = helper.getRect();
		int w = App.getPanelManager().getPanelWidth();
		int h = App.getPanelManager().getPanelHeight();
		float density = getActivity().getResources().getDisplayMetrics().density;

		for (TextView tv : mMinMaxViews) {
			switch (tv.getId()) {
			case R.id.tv_x_title:
				tv.setText("X - " + setFromText + " 0 " + setToText + " " + (w - r.width()));
				break;
			case R.id.tv_y_title:
				tv.setText("Y - " + setFromText + " 0 " + setToText + " " + (h - r.height()));
				break;
			case R.id.tv_width_title:
				tv.setText(widthText + " - " + setFromText + " " + (int) (helper.getMinWidth() * density) + " " + setToText + " "
						+ Math.min((int) (helper.getMaxWidth() * density), (w - r.left)));
				break;
			case R.id.tv_height_title:
				tv.setText(heightText + " - " + setFromText + " " + (int) (helper.getMinHeight() * density) + " " + setToText + " "
						+ Math.min((int) (helper.getMaxHeight() * density), (h - r.top)));
				break;
			}
		}
	}

	/**
	 * Applies one field's value to the stored rect. A value equal to the current one returns at
	 * once, with no save and no toast. X and y move the rect and keep its size; width and height
	 * move only the right or bottom edge.
	 */
	private void validateInputValues(EditText edt, int input) {
		Log.d(tag, "validate");

		WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
		Rect r = helper.getRect();

		int w = App.getPanelManager().getPanelWidth();
		int h = App.getPanelManager().getPanelHeight();

		boolean valid = false;

		switch (edt.getId()) {
		case R.id.edt_x:
			if (r.left == input)
				return;

			if (isXValid(input, w)) {
				// offsetTo moves the top-left corner to the new point and keeps the width and
				// height.
				r.offsetTo(input, r.top);
				valid = true;
			} else {
				edt.setText("" + r.left);
			}
			break;
		case R.id.edt_y:
			if (r.top == input)
				return;

			if (isYValid(input, h)) {
				r.offsetTo(r.left, input);
				valid = true;
			} else {
				edt.setText("" + r.top);
			}
			break;
		case R.id.edt_width:
			if (r.width() == input)
				return;

			if (isWidthValid(input, w)) {
				r.set(r.left, r.top, r.left + input, r.bottom);
				valid = true;
			} else {
				edt.setText("" + r.width());
			}
			break;
		case R.id.edt_height:
			if (r.height() == input)
				return;

			if (isHeightValid(input, h)) {
				r.set(r.left, r.top, r.right, r.top + input);
				valid = true;
			} else {
				edt.setText("" + r.height());
			}
			break;
		}

		// Edges are stored as fractions of the panel: left 270 on a 1080 px panel is saved as
		// 0.25.
		if (valid) {
			mWidgetConfig = helper.getConfig().edit()
					.left((float) r.left / w)
					.top((float) r.top / h)
					.right((float) r.right / w)
					.bottom((float) r.bottom / h)
					.end();
			updateMinMaxText();
			App.getPanelManager().saveWidget(mWidgetConfig);
		} else {
			Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_value_notification), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks against the rect of the held config: x must leave the widget's current width inside
	 * the panel, so 0 to panel width minus width.
	 */
	private boolean isXValid(int input, int panelWidth) {
		Rect rect = WidgetHelper.from(mWidgetConfig).getRect();
		return 0 <= input && input <= panelWidth - rect.width();
	}

	private boolean isYValid(int input, int panelHeight) {
		Rect rect = WidgetHelper.from(mWidgetConfig).getRect();
		return 0 <= input && input <= panelHeight - rect.height();
	}

	/**
	 * Width must be at least the helper's minimum and at most the smaller of its maximum and the
	 * room right of the left edge. Minimum and maximum are multiplied by density and truncated
	 * first; for example, minimum 48 at density 1.5 gives 72.
	 */
	private boolean isWidthValid(int input, int panelWidth) {
		float density = getActivity().getResources().getDisplayMetrics().density;
		Rect rect = WidgetHelper.from(mWidgetConfig).getRect();
		int maxWidth = panelWidth - rect.left;

		return (int) (WidgetHelper.from(mWidgetConfig).getMinWidth() * density) <= input && input <= Math.min(maxWidth, (int) (WidgetHelper
				.from(mWidgetConfig).getMaxWidth() * density));
	}

	/**
	 * Same rule as width, using the minimum and maximum height and the room below the top edge.
	 */
	private boolean isHeightValid(int input, int panelHeight) {
		float density = getActivity().getResources().getDisplayMetrics().density;
		Rect rect = WidgetHelper.from(mWidgetConfig).getRect();
		int maxHeight = panelHeight - rect.top;

		return (int) (WidgetHelper.from(mWidgetConfig).getMinHeight() * density) <= input && input <= Math.min(maxHeight, (int) (WidgetHelper
				.from(mWidgetConfig).getMaxHeight() * density));
	}

	/**
	 * Used on stop for a value typed into the focused field that was never checked. It applies the
	 * same range checks as validateInputValues, but on failure it returns with no toast and does
	 * not restore the field text.
	 */
	private void saveConfig() {
		int w = App.getPanelManager().getPanelWidth();
		int h = App.getPanelManager().getPanelHeight();

		WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
		View v = getView();
		int[] edtIds = { R.id.edt_x, R.id.edt_y, R.id.edt_width, R.id.edt_height };
		for (final int viewId : edtIds) {
			EditText edt = (EditText) v.findViewById(viewId);
			if (edt.isFocused()) {
				// Only the focused field is read; the loop stops after the first one found. A value
				// out of its range is not saved, as validateInputValues rejects it.
				int input = parseInput(edt);
				Rect r = WidgetHelper.from(mWidgetConfig).getRect();

				switch (viewId) {
				case R.id.edt_x:
					if (!isXValid(input, w))
						return;
					r.offsetTo(input, r.top);
					break;
				case R.id.edt_y:
					if (!isYValid(input, h))
						return;
					r.offsetTo(r.left, input);
					break;
				case R.id.edt_width:
					if (!isWidthValid(input, w))
						return;
					r.set(r.left, r.top, r.left + input, r.bottom);
					break;
				case R.id.edt_height:
					if (!isHeightValid(input, h))
						return;
					r.set(r.left, r.top, r.right, r.top + input);
					break;
				}

				mWidgetConfig = helper.getConfig().edit()
						.left((float) r.left / w)
						.top((float) r.top / h)
						.right((float) r.right / w)
						.bottom((float) r.bottom / h)
						.end();
				App.getPanelManager().saveWidget(mWidgetConfig);
				break;
			}
		}
	}

	/**
	 * Detaches the listeners before setupViews attaches them again and rewrites the field texts
	 * from the new config.
	 */
	public void onEventMainThread(E.WidgetModified e) {
		if (e.widgetId.equals(mWidgetId)) {
			Log.d(tag, "WidgetModified event received:" + e.widgetId);
			mWidgetConfig = e.widget;
			disableEditTextEvents();
			setupViews();
		}
	}

}
