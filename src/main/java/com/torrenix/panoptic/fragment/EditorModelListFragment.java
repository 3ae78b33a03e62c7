/*
 * Shows the models of one driver that are valid for the widget being edited, and hands the chosen
 * model back to the hosting activity as its result. Driver, panel and widget ids come from the
 * arguments, and panel and widget ids are also kept in saved state across recreation. A model with
 * arguments opens the args screen under MODEL_ARGS_REQUEST_CODE; any other model ends the activity
 * at once with RESULT_OK and the four ids.
 */
package com.torrenix.panoptic.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.BinderActivity;
import com.torrenix.panoptic.ModelArgsActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.adapter.ModelEditorAdapter;
import com.torrenix.panoptic.driver.Model;
import com.torrenix.panoptic.widget.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class EditorModelListFragment extends ModelListFragment {
	private static final String tag = "EditorModelListFragment";

	private String mPanelId;
	private String mWidgetId;
	
	/**
	 * The bundle keys must match the ones read in onCreate.
	 */
	public static EditorModelListFragment newInstance(String driverId, String owningPanelId, String widgetId) {
		EditorModelListFragment f = new EditorModelListFragment();
    	Bundle args = new Bundle(3);
    	args.putString("driverId", driverId);
    	args.putString("panelId", owningPanelId);
    	args.putString("widgetId", widgetId);
    	f.setArguments(args);
		return f;
	}
	

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Log.d(tag, "onCreate()");

    	Bundle args = getArguments();
    	// mDriverId is a field inherited from ModelListFragment.
    	mDriverId = args.getString("driverId");
    	mPanelId = args.getString("panelId");
    	mWidgetId = args.getString("widgetId");
    	
        setHasOptionsMenu(true);
	}
	
	
    @Override
    public void onActivityCreated(Bundle savedState) {
		Log.d(tag, "onActivityCreated");
		// Saved ids take precedence over the argument values read in onCreate.
		if (savedState != null) {
	        mPanelId = savedState.getString("panelId");
	        mWidgetId = savedState.getString("widgetId");
		}
    	super.onActivityCreated(savedState);
    }
    
    
    public void onSaveInstanceState(Bundle outState) {
        Log.d(tag, "onSaveInstanceState");
        outState.putString("panelId", mPanelId);
        outState.putString("widgetId", mWidgetId);
        super.onSaveInstanceState(outState);
	}
    
   
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       Log.d(tag, "onCreateOptionsMenu");
       inflater.inflate(R.menu.model_editor_options_menu, menu);
       // The base class's setupOptionsMenu is applied to the menu inflated here.
       setupOptionsMenu(menu);
       super.onCreateOptionsMenu(menu, inflater);
   }
	

	@Override
	public void onListItemClick(ListView lv, View v, int pos, long id) {
		Model m = ((Model)lv.getItemAtPosition(pos));
		// Models with arguments are configured first; the result for them is delivered to the
		// activity through the request code.
		if (m.hasArgs()) {
			Intent intent = new Intent(getActivity(), ModelArgsActivity.class);
			intent.putExtra("driverId", mDriverId);
			intent.putExtra("modelId", m.getId());
			getActivity().startActivityForResult(intent, MODEL_ARGS_REQUEST_CODE);
		} else {
			// Result extras carry panelId, widgetId, driverId and modelId, and finish() returns
			// them to the caller.
			Intent data = new Intent();
			data.putExtra("panelId", mPanelId);
			data.putExtra("widgetId", mWidgetId);
			data.putExtra("driverId", mDriverId);
			data.putExtra("modelId", m.getId());
			getActivity().setResult(Activity.RESULT_OK, data);
			
			getActivity().finish();
		}
	}

	
	/**
	 * Only models that pass the widget's isModelValid check are shown, and the base implementation
	 * runs only after mModelAdapter holds this filtered list.
	 */
	protected void setupModelAdapter() {
		WidgetHelper helper = WidgetHelper.from(App.getPanelManager().getWidget(mWidgetId));
		List<Model> models = new ArrayList<Model>();
		for (Model m : BinderActivity.getService().getDriver(mDriverId).getModels()) {
			if (helper.isModelValid(m)) {
				models.add(m);
			}
		}

		mModelAdapter = new ModelEditorAdapter(getActivity(), models);
    	setListAdapter(mModelAdapter);

    	super.setupModelAdapter();
	}
	
	
}
