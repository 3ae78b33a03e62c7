/*
 * Shows a fixed tutorial screen with a title, text and action button, puts the action bar in
 * standard navigation mode with a title, and supplies an options menu. Menu items open the
 * preferences screen or the feedback screen, or post a LogoutRequested event on the EventBus for
 * whichever subscriber handles logout; the tutorial button only logs its click.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torrenix.panoptic.E;
import com.torrenix.panoptic.PanopticPreferenceActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.SubmitFeedbackActivity;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class MacrosFragment extends Fragment {

    private static final String tag = "MacrosFragment";
    
    public static MacrosFragment newInstance() {
        return new MacrosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate()");
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        View root = inflater.inflate(R.layout.frg_macros, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        
        ActionBar ab = getActivity().getActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getResources().getString(R.string.frg_macros_title));
        
        // Runs here rather than in onCreate because showTutorial reads getView(), which is set
        // once onCreateView has returned.
        showTutorial();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(tag, "onCreateOptionsMenu");
        inflater.inflate(R.menu.panel_options_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected()");
        boolean res;
        switch (item.getItemId()) {
            case R.id.om_settings:
                openPreferences();
                res = true;
                break;
                
            case R.id.om_help:
                openSubmitFeedbackActivity();
                res = true;
                break;
                
            case R.id.om_logout:
                // A plain post, not sticky, so only subscribers registered at this moment receive
                // the logout request.
                EventBus.getDefault().post(new E.LogoutRequested());
                res = true;
                break;
                
            default:
                // Unknown item ids go to the superclass, which reports them as unhandled so the
                // activity can process them.
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }
    
    private void openPreferences() {
        getActivity().startActivity(new Intent(getActivity(), PanopticPreferenceActivity.class));
    }
    
    private void openSubmitFeedbackActivity() {
        getActivity().startActivity(new Intent(getActivity(), SubmitFeedbackActivity.class));
    }
    
    private void showTutorial() {
        View root = getView();
        TextView titleTv = (TextView) root.findViewById(R.id.tv_title);
        TextView tutorialTv = (TextView) root.findViewById(R.id.tv_tutorial_text);
        Button btn = (Button) root.findViewById(R.id.btn_action);
        
        // One typeface loaded from assets is shared by the title and the tutorial text; the button
        // keeps its own font.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        titleTv.setTypeface(tf);
        tutorialTv.setTypeface(tf);
        
        titleTv.setText(getString(R.string.macros_tutorial_title));
        tutorialTv.setText(getString(R.string.macros_tutorial_text));
        btn.setText(getString(R.string.macros_tutorial_action_text));
        
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(tag, "click on macros tutorial button");
            }
        });
    }
}
