/*
 * Lets the user create a new empty control panel from a name field and, the first time only, an
 * orientation spinner. init shows the spinner only while no "orientation_pref" preference exists;
 * once one exists, the orientation is read from it instead. The create button checks the name and
 * saves the chosen orientation as that preference, which hides the spinner from then on. It then
 * posts the size of the panel area on the EventBus, hides the keyboard and adds the panel through
 * the panel manager with the current display. The typed name, the spinner position and the order
 * number survive recreation through the saved instance state.
 */
package com.torrenix.panoptic.fragment;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

/**
 * Create ControlPanel Fragment which allows the user to create a new empty panel and select
 * the panel orientation
 */
public class CreatePanelFragment extends Fragment implements View.OnClickListener {

    private static final String tag = CreatePanelFragment.class.getSimpleName();

    private EditText mPanelNameEdt;
    /**
     * -1 means no orientation chosen yet; init then preselects spinner position 1.
     */
    private int mSelectedOrientation = -1;
    /**
     * Read from the arguments and carried through saved state under "orderNumber".
     */
    private int mOrderNumber;
    /**
     * Name restored from saved state; init copies it back into the text field.
     */
    private String mPanelName;

    public static CreatePanelFragment newInstance(int orderNumber) {
        CreatePanelFragment f = new CreatePanelFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("orderNumber", orderNumber);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate()");
        mOrderNumber = getArguments().getInt("orderNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        View root = inflater.inflate(R.layout.frg_create_panel, container, false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        if (savedInstanceState != null) {
            mPanelName = savedInstanceState.getString("panelName");
            // Restores the spinner position saved earlier, which init then reselects.
            mSelectedOrientation = savedInstanceState.getInt("orientation");
            mOrderNumber = savedInstanceState.getInt("orderNumber");
        }
        ActionBar ab = getActivity().getActionBar();
        ab.setDisplayShowTitleEnabled(true);
        ab.setTitle(getResources().getString(R.string.frg_create_panel_title));
        // init runs here and again in onStart; each run looks up the views again and resets their
        // listeners, so repeating it changes nothing.
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart()");
        init();
    }

    /**
     * Save the instance's state when rotating or backgrounding the app
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onSaveInstanceState");
        savedInstanceState.putString("panelName", mPanelNameEdt.getText().toString());
        // The spinner position is saved even when the spinner is hidden.
        int orientation = ((Spinner) getView().findViewById(R.id.spin_orientations)).getSelectedItemPosition();
        savedInstanceState.putInt("orientation", orientation);
        savedInstanceState.putInt("orderNumber", mOrderNumber);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Initializes the UI's controls
     */
    private void init() {
        View container = getView();
        // Before a view exists there is nothing to set up, so the call does nothing.
        if (container != null) {
            Log.d(tag, "init");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Spinner spinner = (Spinner) container.findViewById(R.id.spin_orientations);
            // Once the preference exists the orientation is fixed from it and the user is not
            // asked again.
            if (prefs.contains("orientation_pref")) {
                spinner.setVisibility(View.GONE);
                mSelectedOrientation = getPanelOrientation();
            } else {
                spinner.setVisibility(View.VISIBLE);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        Log.d(tag, "onItemSelected: " + parent.getItemAtPosition(pos).toString());
                        // The spinner position itself is the orientation value stored on create,
                        // so the order of entries in the spinner fixes which value each choice
                        // saves.
                        mSelectedOrientation = pos;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                // With nothing chosen yet, position 1 is preselected; otherwise the restored
                // position is shown again.
                if (mSelectedOrientation == -1) {
                    spinner.setSelection(1);
                } else {
                    spinner.setSelection(mSelectedOrientation);
                }
            }

            mPanelNameEdt = (EditText) container.findViewById(R.id.edt_panel_name);
            // Only a restored name is written back, so text typed into a field that already exists
            // is not cleared.
            if (mPanelName != null) {
                mPanelNameEdt.setText(mPanelName);
            }

            Button btn = (Button) container.findViewById(R.id.btn_create_panel);
            btn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // A name that is empty or only whitespace shows a toast and creates nothing.
        if (mPanelNameEdt.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.invalid_panel_name_notification), Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Stored as a string to match the getString reads; position 0, for example, becomes
            // "0".
            prefs.edit().putString("orientation_pref", mSelectedOrientation + "").apply();

            // The size is taken and posted before the panel is added.
            Point p = getPanelDimensions();
            EventBus.getDefault().post(new E.PanelDimensions(p.x, p.y));

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPanelNameEdt.getWindowToken(), 0);
            // The name is trimmed again here, so " Kitchen " is saved as "Kitchen".
            App.getPanelManager().add(mPanelNameEdt.getText().toString().trim(),
                    App.getPanelManager().getCurrentDisplay());
        }
    }

    /**
     * Calculate the size of the screen minus the area above the content view
     */
    private Point getPanelDimensions() {
        // Top of the content view in window coordinates, i.e. the height of what sits above it.
        int contentViewTop =
                getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

        int screenWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        // For example, a screen 1920 pixels high with the content starting at 210 gives a panel
        // 1710 pixels high and the full screen width.
        Point p = new Point(screenWidth, screenHeight - contentViewTop);
        return p;
    }

    /**
     * Retrieve the current orientation of the app
     *
     * @return int representation of the orientation under value
     */
    private int getPanelOrientation() {
        // Reads the same preference that onClick writes; a missing value yields 1, and a value
        // that is not a number makes Integer.valueOf throw.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("orientation_pref", "1"));
    }
}
