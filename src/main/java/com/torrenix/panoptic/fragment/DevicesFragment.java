/*
 * Lets the user pick one of their registered devices and replace it with the current device, going
 * through a remove-then-add sequence against the API service. Pressing the button starts a remove
 * call, and each API callback posts a sticky EventBus event that the matching main-thread handler
 * consumes. A successful remove triggers an add of the current device; any failure or an exceeded
 * result reloads the device list instead. On a successful add, login, session and device are
 * stored in default shared preferences before the encryption and inventory managers start. Login,
 * session, devices, selection and the dialog flag are kept in the saved instance state so the flow
 * survives recreation.
 */
package com.torrenix.panoptic.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.api.Api;
import com.torrenix.panoptic.api.Device;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import trikita.log.Log;

/**
 * The fragment serves as both the list's item-click listener and the replace button's click
 * listener, and setupViews wires both.
 */
public class DevicesFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String tag = "DevicesFragment";

    /**
     * True while a replace request is in flight. It outlives onPause and is saved with the state,
     * so onResume can show the dialog again.
     */
    private boolean mProgressDisplaying;

    private String mLogin;
    /**
     * Passed as the session argument to every API call made here.
     */
    private String mSession;
    /**
     * The device added in place of the removed one; its name is also appended to the title.
     */
    private Device mCurrentDevice;
    /**
     * Backing list of the adapter, so a checked list position indexes directly into it.
     */
    private ArrayList<Device> mDevices;

    private ListView mListView;
    private Button mReplaceBtn;
    private ProgressDialog mProgressDialog;

    public static DevicesFragment newInstance(String login, String session, Device device, ArrayList<Device> list) {
        final DevicesFragment f = new DevicesFragment();

        // The initial capacity of 4 matches the four keys stored below.
        final Bundle bundle = new Bundle(4);
        bundle.putString("login", login);
        bundle.putString("session", session);
        bundle.putParcelable("currentDevice", device);
        bundle.putParcelableArrayList("devices", list);

        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate()");

        // Захватываем аргументы; after recreation the saved state holds the same keys and the list
        // as it was last refreshed, which setupViews then shows.
        final Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        mLogin = args.getString("login");
        mSession = args.getString("session");
        mCurrentDevice = args.getParcelable("currentDevice");
        mDevices = args.getParcelableArrayList("devices");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");

        View v = inflater.inflate(R.layout.frg_devices, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        setupViews();

        // This runs after setupViews, so the restored check applies to the adapter built from the
        // list that onCreate already restored.
        if (savedInstanceState != null) {
            mProgressDisplaying = savedInstanceState.getBoolean("dialogDisplayed", false);
            mLogin = savedInstanceState.getString("login");
            mSession = savedInstanceState.getString("session");
            mCurrentDevice = savedInstanceState.getParcelable("currentDevice");
            mDevices = savedInstanceState.getParcelableArrayList("devices");
            int pos = savedInstanceState.getInt("selectedPos");
            // INVALID_POSITION is what gets saved when nothing was checked, so no item is checked
            // in that case.
            if (pos != ListView.INVALID_POSITION) {
                mListView.setItemChecked(pos, true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume()");
        // Sticky registration delivers any result event that was posted while the fragment was
        // paused.
        EventBus.getDefault().registerSticky(this);

        if (mProgressDisplaying) {
            showProgressDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause()");
        // The dialog is dismissed without clearing mProgressDisplaying, so it reappears on the
        // next resume.
        hideProgressDialog();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onSaveInstanceState()");
        savedInstanceState.putBoolean("dialogDisplayed", mProgressDisplaying);
        savedInstanceState.putString("login", mLogin);
        savedInstanceState.putString("session", mSession);
        savedInstanceState.putParcelable("currentDevice", mCurrentDevice);
        savedInstanceState.putParcelableArrayList("devices", mDevices);
        // mListView stays null until setupViews has run, in which case no selection is saved.
        if (mListView != null) {
            savedInstanceState.putInt("selectedPos", mListView.getCheckedItemPosition());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(tag, "onItemClick: position " + position);
        // In single-choice mode, checking this row unchecks any previously checked row.
        mListView.setItemChecked(position, true);
    }

    @Override
    public void onClick(View view) {
        Log.d(tag, "onClick(): device replacement");
        ((Button) view).setEnabled(false);
        int pos = mListView.getCheckedItemPosition();
        if (pos == ListView.INVALID_POSITION) {
            Toast.makeText(getActivity(), getString(R.string.device_not_selected_notification),
                    Toast.LENGTH_SHORT).show();
            ((Button) view).setEnabled(true);
        } else {
            // The checked position indexes mDevices; for example, position 2 selects the third
            // device shown.
            final Device d = mDevices.get(pos);
            Log.d(tag, "user selected device " + d + " to be replaced with a current one");
            showProgressDialog();
            // The result is posted as a sticky event rather than handled here, so it reaches the
            // main-thread handler even if it arrives while the fragment is paused.
            App.getApiService().removeDevice(mSession, d, new Api.RemoveDeviceCallback() {
                @Override
                public void onResult(boolean removed, Exception e) {
                    EventBus.getDefault().postSticky(new E.RemoveDeviceCompleted(removed, e));
                }
            });
        }
    }

    public void onEventMainThread(E.RemoveDeviceCompleted e) {
        Log.d(tag, "sticky event RemoveDeviceCompleted received");
        onDeviceRemoved(e.removed, e.exception);
        // Removing the sticky event stops a later registerSticky from delivering the same result
        // again.
        EventBus.getDefault().removeStickyEvent(e);
    }

    public void onEventMainThread(E.AddDeviceCompleted e) {
        Log.d(tag, "sticky event AddDeviceCompleted received");
        onDeviceAdded(e.exceeded, e.added, e.device, e.exception);
        EventBus.getDefault().removeStickyEvent(e);
    }

    public void onEventMainThread(E.GetDevicesCompleted e) {
        Log.d(tag, "sticky event GetDevicesCompleted received");
        onDevicesObtained(e.devices, e.exception);
        EventBus.getDefault().removeStickyEvent(e);
    }

    private void addDevice(final Device d) {
        Log.d(tag, "addDevice(): device " + d);
        App.getApiService().addDevice(mSession, d, new Api.AddDeviceCallback() {
            @Override
            public void onResult(boolean added, Exception e) {
                // A normal completion, with exceeded set to false.
                EventBus.getDefault().postSticky(new E.AddDeviceCompleted(false, added, d, e));
            }

            @Override
            public void onExceeded() {
                // The exceeded case is reported with added false and no exception.
                EventBus.getDefault().postSticky(new E.AddDeviceCompleted(true, false, d, null));
            }
        });
    }

    private void updateDeviceList() {
        Log.d(tag, "updateDeviceList()");
        App.getApiService().getDevices(mSession, new Api.GetDevicesCallback() {
            @Override
            public void onResult(ArrayList<Device> devices, Exception e) {
                EventBus.getDefault().postSticky(new E.GetDevicesCompleted(devices, e));
            }
        });
    }

    /**
     * Second step of the replacement: the current device is added only after the chosen one has
     * been removed.
     */
    private void onDeviceRemoved(boolean removed, Exception e) {
        Log.d(tag, "removeDevice result: " + removed);
        if (!removed) {
            Log.d(tag, "failed to remove device\n", e);
            // The dialog stays open until onDevicesObtained hides it after the reload.
            updateDeviceList();
        } else {
            Log.d(tag, "device was removed successfully");
            addDevice(mCurrentDevice);
        }
    }

    private void onDeviceAdded(boolean exceeded, boolean added, Device d, Exception e) {
        // On the exceeded result the dialog is closed and the list reloaded, so a device removed
        // before no longer shows.
        if (exceeded) {
            Log.d(tag, "something went wrong!!!");
            hideProgressDialog();
            mProgressDisplaying = false;
            updateDeviceList();
        } else {
            Log.d(tag, "addDevice result: " + added);
            if (!added) {
                Log.d(tag, "failed to add new device\n", e);
                // As with a failed remove, the list reload is what eventually closes the dialog.
                updateDeviceList();
            } else {
                Log.d(tag, "device " + d + " was added to user list");
                // Persisting the login, session and device as JSON lets them be read back outside
                // this fragment.
                final SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("login", mLogin);
                editor.putString("session", mSession);
                editor.putString("device", d.toJson());
                editor.apply();
                Log.d(tag, "saved locally: login=" + mLogin + " device=" + d);

                // These calls run after the editor's apply, once the credentials have been stored.
                App.getEncryptionManager().init();
                App.getInventoryManager().register();

                hideProgressDialog();
                mProgressDisplaying = false;
            }
        }
    }


    private void onDevicesObtained(ArrayList<Device> devices, Exception e) {
        // The dialog is closed on both success and failure; on failure the previous list stays on
        // screen.
        hideProgressDialog();
        mProgressDisplaying = false;
        if (devices != null) {
            Log.d(tag, "got device list successfully");
            mDevices = devices;
            // A new adapter is built over the fetched list, so the positions checked in onClick
            // match mDevices again.
            mListView.setAdapter(new ArrayAdapter<Device>(getActivity(), android.R.layout.simple_list_item_single_choice,
                    android.R.id.text1, mDevices));
        } else {
            Log.d(tag, "failed to get devices\n", e);
        }
    }


    private void setupViews() {
        final View root = getView();

        // The font is loaded from assets each time the views are set up.
        final Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

        TextView titleTv = (TextView) root.findViewById(R.id.tv_title);
        // The device name is appended to whatever title text the layout already provides.
        titleTv.setText(titleTv.getText() + " " + mCurrentDevice.getName());
        titleTv.setTypeface(tf);

        mListView = (ListView) root.findViewById(R.id.lst_devices);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<Device>(getActivity(),
                android.R.layout.simple_list_item_single_choice, android.R.id.text1, mDevices));
        mListView.setOnItemClickListener(this);

        mReplaceBtn = (Button) root.findViewById(R.id.btn_replace);

        mReplaceBtn.setOnClickListener(this);
    }

    private void showProgressDialog() {
        Log.d(tag, "showProgressDialog()");
        // Indeterminate and not cancelable, so the user cannot dismiss the dialog while a request
        // is running.
        mProgressDialog = ProgressDialog.show(getActivity(), "",
                getActivity().getString(R.string.dlg_device_replacement_title), true, false);
        mProgressDisplaying = true;
    }

    private void hideProgressDialog() {
        Log.d(tag, "hideProgressDialog()");
        // Re-enabling the button here restores it after every path that closes the dialog.
        mReplaceBtn.setEnabled(true);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
