/*
 * Shows which function (a driver model) is assigned to one widget inside a widget editor tab, and
 * lets the user assign or clear it. The widget id comes from the fragment arguments, or from saved
 * state after a restore. onStart reloads the config from the panel manager, fills the views and
 * registers on the event bus; onStop unregisters. The assign button posts an event asking for the
 * model editor, and the clear button saves the config with no model. A WidgetModified event for
 * the same id replaces the held config and redraws the views.
 */
package com.torrenix.panoptic.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

import trikita.log.Log;

public class FunctionTabFragment extends Fragment implements View.OnClickListener {

	private static final String tag = "FunctionTabFragment";

	private String mWidgetId;
	private WidgetConfig mWidgetConfig;

	/**
	 * Puts the widget id into the arguments under "widgetId", which onCreate reads back;
	 * onSaveInstanceState uses the same key.
	 */
	public static FunctionTabFragment newInstance(String widgetId) {
		FunctionTabFragment f = new FunctionTabFragment();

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

		// Converts 8 dp to pixels for this screen; at density 2.0 the tab content gets a 16 px
		// margin on every side.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.setMargins(margin, margin, margin, margin);
		// The container is passed only so inflation yields matching layout params; the view is
		// added to the scrollable frame, not to the container.
		View v = inflater.inflate(R.layout.frg_function_tab, container, false);
		v.setLayoutParams(params);

		lContainer.addView(v);
		return scrollableLayout;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		// Saved state exists only when the fragment is restored; the id written by
		// onSaveInstanceState then replaces the one from the arguments.
		if (savedInstanceState != null) {
			mWidgetId = savedInstanceState.getString("widgetId");
			mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(tag, "onStart");

		// Re-reads the config on every start so that changes made while stopped are shown.
		// Registration comes after setupViews, so bus events arrive only once the views are
		// filled.
		mWidgetConfig = App.getPanelManager().getWidget(mWidgetId);
		setupViews();

		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(tag, "onStop");

		// Pairs with the registration in onStart; events posted while stopped are missed, and the
		// reload in onStart covers them.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState");
		savedInstanceState.putString("widgetId", mWidgetId);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Shows either the assigned-model panel or the tutorial text, depending on whether the config
	 * has a model. The assign button gets its listener in both cases. This needs getView, so it
	 * can only run after onCreateView.
	 */
	private void setupViews() {
		View v = getView();

		View modelLayout = v.findViewById(R.id.l_assigned_model);
		View tutorial = v.findViewById(R.id.tv_model_tutorial);

		if (mWidgetConfig.model != null) {
			modelLayout.setVisibility(View.VISIBLE);
			tutorial.setVisibility(View.GONE);

			TextView tvSummary = (TextView) modelLayout.findViewById(R.id.tv_model_summary);
			tvSummary.setText(getFunctionSummary());

			ImageButton clearBtn = (ImageButton) modelLayout.findViewById(R.id.btn_clear_model_assignment);
			clearBtn.setOnClickListener(this);
		} else {
			modelLayout.setVisibility(View.GONE);
			tutorial.setVisibility(View.VISIBLE);
		}

		Button btn = (Button) v.findViewById(R.id.btn_assign_model);
		btn.setOnClickListener(this);
	}

	/**
	 * If the driver registry has no entry for this driver, model and args, a fixed failure string
	 * is returned. Otherwise the text is the driver name, a colon, the function label and the
	 * quoted model name, then a blank line and the model summary (or a no-summary string). When
	 * args exist, a blank line and the parameter list from getArgsSummary follow.
	 */
	private String getFunctionSummary() {
		String summary;
		Resources res = getActivity().getResources();

		if (!App.getDriverRegistry().has(mWidgetConfig.model.driverId, mWidgetConfig.model.modelId, mWidgetConfig.model.args)) {
			summary = res.getString(R.string.failed_to_get_assigned_function_summary);
		} else {
			String driverName = App.getDriverRegistry().getDriverName(mWidgetConfig.model.driverId);
			String modelName = App.getDriverRegistry().getModelName(mWidgetConfig.model.driverId, mWidgetConfig.model.modelId);
			String modelSummary = App.getDriverRegistry().getModelSummary(mWidgetConfig.model.driverId, mWidgetConfig.model.modelId);
			List<String> argNames = App.getDriverRegistry().getArgNames(mWidgetConfig.model.driverId, mWidgetConfig.model.modelId);

			Log.d(tag, "Assigned model: driverName=" + driverName);
			Log.d(tag, "Assigned model: modelName=" + modelName);
			Log.d(tag, "Assigned model: argNames=" + argNames);

			StringBuilder text = new StringBuilder();
			text.append(driverName).append(": ").append(res.getString(R.string.function_text)).append(" \"").append(modelName).append("\"").append("\n\n");

			if (modelSummary.length() != 0)
				text.append(modelSummary);
			else
				text.append(res.getString(R.string.function_has_no_summary_text));

			if (mWidgetConfig.model.args == null)
				summary = text.toString();
			else {
				String args = getArgsSummary(argNames, mWidgetConfig.model.args);

				if (args != null)
					text.append("\n\n").append(res.getString(R.string.parameters_text)).append(": ").append(args);

				Log.d(tag, "model summary " + text.toString());

				summary = text.toString();
			}
		}

		return summary;
	}

	/**
	 * Pairs each argument name with the value at the same index and joins the pairs with ", ". For
	 * example, names [level, speed] with values [50, 2] give "level: 50, speed: 2". The loop runs
	 * over argNames, so args must have at least as many entries.
	 */
	private String getArgsSummary(List<String> argNames, Object[] args) {
		StringBuilder text = new StringBuilder();
		boolean first = true;
		for (int i = 0; i < argNames.size(); i++) {
			if (first)
				first = false;
			else
				text.append(", ");

			text.append(argNames.get(i)).append(": ").append(args[i].toString());
		}

		return text.toString();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_assign_model) {
			EventBus.getDefault().post(new E.OpenModelEditor());
		} else if (view.getId() == R.id.btn_clear_model_assignment) {
			// Reads the stored config rather than the field, sets its model to null, and keeps the
			// edited config as the field value before saving it.
			WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
			mWidgetConfig = helper.getConfig().edit().model(null).end();
			App.getPanelManager().saveWidget(mWidgetConfig);
		}
	}

	/**
	 * Called on the main thread for bus events; events for other widget ids are ignored.
	 */
	public void onEventMainThread(E.WidgetModified e) {
		if (e.widgetId.equals(mWidgetId)) {
			Log.d(tag, "WidgetModified event received:" + e.widgetId);
			mWidgetConfig = e.widget;
			setupViews();
		}
	}

}
