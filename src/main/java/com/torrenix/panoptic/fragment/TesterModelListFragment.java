/*
 * Shows one driver's models in a list through a ModelTesterAdapter, with an options menu that
 * opens the driver's package info or its settings screen, and a per-row callback that opens one
 * model's args screen. The driver id travels from newInstance through the fragment arguments into
 * mDriverId in onCreate, and every later call uses it. Both args screens are launched from the
 * host activity, so their results reach the activity rather than this fragment.
 */
package com.torrenix.panoptic.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

import com.torrenix.panoptic.BinderActivity;
import com.torrenix.panoptic.ModelArgsActivity;
import com.torrenix.panoptic.ModelTesterActivity;
import com.torrenix.panoptic.PackageInfoActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.adapter.ModelTesterAdapter;

import trikita.log.Log;

public class TesterModelListFragment extends ModelListFragment implements ModelTesterAdapter.OnSetArgsListener
{
    private static final String tag = "TesterModelListFragment";

    /**
     * Putting the id in the arguments bundle rather than a field lets it survive the fragment
     * being recreated by the system.
     */
    public static TesterModelListFragment newInstance(String driverId)
    {
        TesterModelListFragment f = new TesterModelListFragment();
        Bundle b = new Bundle(1);
        b.putString("driverId", driverId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate()");

        // Only works when the fragment was built with newInstance; otherwise getArguments() has no
        // bundle to read.
        mDriverId = getArguments().getString("driverId");
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d(tag, "onCreateOptionsMenu");

        inflater.inflate(R.menu.model_tester_options_menu, menu);  
        setupOptionsMenu(menu);
    }

    /**
     * Returns true for every item, handled or not, so the event is not passed on.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.om_about) {
            Intent i = new Intent(getActivity(), PackageInfoActivity.class);
            i.putExtra("driverId", mDriverId);
            i.putExtra("infoFiles", BinderActivity.getService().getDriver(mDriverId).getPackage().getInfo());
            getActivity().startActivity(i);
        }
        else if (item.getItemId() == R.id.om_prefs) {
            String args = BinderActivity.getService().getDriverArgs(mDriverId);
            Intent intent = new Intent(getActivity(), ModelArgsActivity.class);
            intent.putExtra("driverId", mDriverId);
            // With no stored args the extra is left out entirely, so the receiving activity finds
            // no "args" key.
            if (args != null) {
                intent.putExtra("args", args);
            }
            // Started on the activity, so onActivityResult fires there with this request code.
            getActivity().startActivityForResult(intent, ModelTesterActivity.DRIVER_SETTINGS_REQUEST_CODE);
            
        }
        return true;
    }

    public void onSetArgsClick(String modelId) 
    {
        Intent i = new Intent(getActivity(), ModelArgsActivity.class);
        i.putExtra("driverId", mDriverId);
        i.putExtra("modelId", modelId);
        getActivity().startActivityForResult(i, MODEL_ARGS_REQUEST_CODE);
    }


    @Override
    protected void setupModelAdapter()
    {
        ListView lv = getListView();
        lv.setDivider(null);
        // On a repeated setup the previous adapter's views are detached before it is replaced.
        if (mModelAdapter != null) {
            ((ModelTesterAdapter)mModelAdapter).detachViews();
        }
        mModelAdapter = new ModelTesterAdapter(getActivity(), mDriverId, BinderActivity.getService().getDriver(mDriverId).getModels());
        ((ModelTesterAdapter)mModelAdapter).setOnSetArgsListener(this);
        setListAdapter(mModelAdapter);
        
        // Lets the list take focus before the controls inside its rows.
        lv.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);

        // Called last, once the new adapter is already set on the list.
        super.setupModelAdapter();
    }

    
    public void updateAdapter()
    {
    	Log.d(tag, "updateAdapter()");
    	// Redraws rows from the adapter's current model list; unlike setupModelAdapter it does not
    	// fetch models again.
    	mModelAdapter.notifyDataSetChanged();
    }


}
