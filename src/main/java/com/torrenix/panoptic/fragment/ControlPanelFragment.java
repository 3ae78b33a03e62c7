/*
 * Shows the widgets of one control panel inside a RelativeLayout, or a tutorial card when no panel
 * id is known. init builds a runnable that unbinds the old binders, empties the layout and
 * inflates each WidgetConfig of the panel. Each widget with a model is bound to that model, taken
 * from the driver service, through a BaseViewBinder, and the view/binder pairs are kept in mViews.
 * The runnable runs at once when the service is already set; otherwise it waits in
 * mPendingRunnable until setService. Between onStart and onStop the fragment is registered on the
 * EventBus, so a DriverInit event rebuilds the panel while the fragment is resumed. The requested
 * orientation of the activity comes from the "orientation_pref" preference.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.DriverRegistryService;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.PanopticPreferenceActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.viewbinder.BaseViewBinder;
import com.torrenix.panoptic.viewbinder.NumberBinder;
import com.torrenix.panoptic.viewbinder.StringBinder;
import com.torrenix.panoptic.widget.WidgetHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import trikita.log.Log;

/**
 * ControlPanel Fragment.
 * Inflates ControlPanel view
 */
public class ControlPanelFragment extends Fragment {

    private static final String tag = ControlPanelFragment.class.getSimpleName();
    /**
     * Root of the inflated layout; every widget view and the tutorial card are added here.
     */
    private RelativeLayout mLayout;
    private String mPanelId;
    /**
     * Supplied from outside through setService; it stays null until then, and init defers its work
     * in that case.
     */
    private DriverRegistryService mService;
    /**
     * Holds at most one deferred build; a later init before the service arrives replaces it.
     */
    private Runnable mPendingRunnable;
    /**
     * Binders keyed by the view they drive, so each can be unbound when the views are rebuilt or
     * destroyed.
     */
    private Map<View, BaseViewBinder> mViews = new HashMap<>();

    public static ControlPanelFragment newInstance(String panelId) {
        ControlPanelFragment f = new ControlPanelFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("panelId", panelId);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate()");
        setHasOptionsMenu(true);
        mPanelId = getArguments().getString("panelId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        mLayout = (RelativeLayout) inflater.inflate(R.layout.frg_control_panel, container, false);
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        // The preference string is parsed to an int and passed to the activity as it is.
        getActivity().setRequestedOrientation(getPanelOrientation());
        if (savedInstanceState != null) {
            mPanelId = savedInstanceState.getString("panelId");
        }

        ActionBar ab = getActivity().getActionBar();
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        // With no panel to show, the tutorial and the default app title take its place.
        if (mPanelId == null) {
            showTutorial();
            ab.setTitle(getResources().getString(R.string.panoptic_activity_title));
        } else {
            Log.d(tag, "onActivityCreated() " + mPanelId);
            if (mPanelId != null) {
                init();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart()");
        // Registration lasts only while the fragment is started, so onEventMainThread receives
        // nothing after onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "onStop()");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView()");
        // Releases every binder when the view hierarchy goes away; the map itself is emptied by
        // the next init run.
        for (Map.Entry<View, BaseViewBinder> e : mViews.entrySet()) {
            e.getValue().unbind();
        }
    }

    /**
     * EventBus delivers this on the main thread because of the method name, so the views can be
     * rebuilt directly.
     */
    public void onEventMainThread(E.DriverInit e) {
        Log.d(tag, "received event DriverInit " + e.id);
        // A panel is rebuilt only while resumed and only when one is selected; an event at any
        // other time is dropped.
        if (isResumed() && mPanelId != null) {
            init();
        }
    }

    /**
     * Runs a build deferred by init once and then drops it, so a later call only swaps the
     * service.
     */
    public void setService(DriverRegistryService service) {
        Log.d(tag, "setService");
        mService = service;
        if (mPendingRunnable != null) {
            mPendingRunnable.run();
            mPendingRunnable = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onSaveInstanceState");
        savedInstanceState.putString("panelId", mPanelId);
        super.onSaveInstanceState(savedInstanceState);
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
        switch (item.getItemId()) {
            case R.id.om_settings:
                getActivity().startActivity(new Intent(getActivity(), PanopticPreferenceActivity.class));
                return true;
            case R.id.om_help:
                Intent i = new Intent(Intent.ACTION_VIEW);
                String url = "http://controlpanel.example/help";
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                i.setData(Uri.parse(url));
                getActivity().startActivity(i);
                return true;
            case R.id.om_logout:
                EventBus.getDefault().post(new E.LogoutRequested());
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void init() {
        // The runnable reads mPanelId and mService when it runs, not when it is created, so a
        // deferred run uses the values current at that time.
        Runnable r = () -> {
            // The binders of an earlier run are released before their views go.
            for (BaseViewBinder vb : mViews.values()) {
                vb.unbind();
            }
            mViews.clear();
            mLayout.removeAllViews();
            // Widgets are added in the order getWidgets returns them.
            for (WidgetConfig w : App.getPanelManager().get(mPanelId).getWidgets()) {
                // The widget is inflated with the layout's own context before it is known whether
                // it will be shown.
                View v = WidgetHelper.from(w).inflate(mLayout.getContext(), true);
                // A widget with no model is shown without any binding.
                if (w.model == null) {
                    mLayout.addView(v);
                } else if (App.getDriverRegistry().has(w.model.driverId, w.model.modelId, w.model.args)
                        && mService.getDriver(w.model.driverId) != null
                        && mService.getDriver(w.model.driverId).getModel(w.model.modelId) != null) {
                    BaseViewBinder vb = BaseViewBinder.Factory.create(getActivity(), mService.getDriver(w.model.driverId).getModel(w.model.modelId));
                    // Args are set before bind, so the binder has them when it attaches to the
                    // view.
                    if (w.model.args != null) {
                        vb.setArgs(w.model.args);
                    }
                    vb.bind(v);
                    // For widgets that display their model, the configured text is passed on to
                    // string and number binders; other binder types keep their defaults.
                    if (WidgetHelper.from(w).isModelDisplayed() && vb instanceof StringBinder) {
                        ((StringBinder) vb).setText(w.text);
                    } else if (WidgetHelper.from(w).isModelDisplayed() && vb instanceof NumberBinder) {
                        ((NumberBinder) vb).setText(w.text);
                    }
                    // Only bound views are recorded, so unbind is called only on binders that were
                    // bound.
                    mViews.put(v, vb);
                    mLayout.addView(v);
                } else {
                    Log.d(tag, "assigned model is of unconfigured or non-working driver's: " + w.model.driverId + " " + w.model.modelId);
                }
            }
        };
        ActionBar ab = getActivity().getActionBar();
        // The title is set at once, even when the widget build itself is deferred.
        ab.setTitle(App.getPanelManager().get(mPanelId).getName());
        Log.d(tag, "init fragment with panel id " + mPanelId);
        if (mService == null) {
            Log.d(tag, "service is null. Inflate panel later");
            mPendingRunnable = r;
        } else {
            Log.d(tag, "service is ready. Inflate panel");
            r.run();
        }
    }

    /**
     * Displays tutorial for first time usage information within the ControlPanel
     */
    private void showTutorial() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is passed as parent only to resolve layout params; the card is attached by
        // the addView call below.
        View root = inflater.inflate(R.layout.l_empty_view, mLayout, false);
        TextView titleTv = (TextView) root.findViewById(R.id.tv_title);
        TextView tutorialTv = (TextView) root.findViewById(R.id.tv_tutorial_text);
        Button btn = (Button) root.findViewById(R.id.btn_action);

        // The font is loaded from the app assets on each call.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        titleTv.setTypeface(tf);
        tutorialTv.setTypeface(tf);

        titleTv.setText(getString(R.string.panel_tutorial_title));
        tutorialTv.setText(getString(R.string.panel_tutorial_text));
        btn.setText(getString(R.string.panel_tutorial_action_text));
        // The button only posts an E.OpenEditMode event; the fragment does nothing else with it.
        btn.setOnClickListener(v -> {
            EventBus.getDefault().post(new E.OpenEditMode());
        });

        mLayout.addView(root);
    }

    public String getPanelId() {
        return mPanelId;
    }

    /**
     * Public entry for a rebuild from outside; it goes through init and so also waits for the
     * service.
     */
    public void updateControlPanel() {
        Log.d(tag, "updateControlPanel");
        init();
    }

    /**
     * Retrieve the current orientation of the app
     *
     * @return int representation of the orientation under value
     */
    private int getPanelOrientation() {
        // Falls back to "1" when the preference is absent; a stored value that is not a number
        // makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("orientation_pref", "1"));
    }
}
