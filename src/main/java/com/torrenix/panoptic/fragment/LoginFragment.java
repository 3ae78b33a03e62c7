/*
 * Walks a new user through two info pages and a login page in a ViewPager, then signs in with a
 * token for a Google account on the device, registers this device and stores the result. The login
 * button calls obtainToken, which asks AccountManager for an OAuth2 token; authorize sends it to
 * the API, and each API callback posts a sticky EventBus event instead of touching the UI. While
 * resumed, the fragment receives those events on the main thread, removes each one and starts the
 * next step: sign-in, add device, and, if the device limit is exceeded, fetch the device list and
 * post DevicesExceeded. mSession and the progress-dialog flag survive recreation through the saved
 * instance state.
 */
package com.torrenix.panoptic.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.api.Api;
import com.torrenix.panoptic.api.Device;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import trikita.log.Log;

public class LoginFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private static final String tag = "LoginFragment";
    /**
     * Owns the three page views and is read for the selected login, the device name and the login
     * button state.
     */
    private InfoPagerAdapter mPagerAdapter;
    /**
     * Session returned by sign-in and passed to addDevice and getDevices, so it must be set before
     * either runs.
     */
    private String mSession;
    private ProgressDialog mProgressDialog;
    /**
     * True while a request is in flight; it stays set across onPause so onResume can show the
     * dialog again after recreation.
     */
    private boolean mProgressDisplaying;
    /**
     * One indicator per page, so its length must match the three pages built in onCreateView.
     */
    private ImageView[] mPageIndicators = new ImageView[3];

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        View v = inflater.inflate(R.layout.frg_login, container, false);
        
        mPageIndicators[0] = (ImageView) v.findViewById(R.id.img_page1);
        mPageIndicators[1] = (ImageView) v.findViewById(R.id.img_page2);
        mPageIndicators[2] = (ImageView) v.findViewById(R.id.img_page3);
        
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        List<ViewGroup> pages = new ArrayList<>();
        
        // Pages are inflated without a parent because the adapter attaches them to the pager
        // itself in instantiateItem.
        ViewGroup page = (ViewGroup)inflater.inflate(R.layout.l_start_info, null); 
        ImageView img = (ImageView)page.findViewById(R.id.img_info);
        img.setImageResource(R.drawable.control);
        pages.add(page);

        page = (ViewGroup)inflater.inflate(R.layout.l_start_info, null); 
        img = (ImageView)page.findViewById(R.id.img_info);
        img.setImageResource(R.drawable.sync);
        pages.add(page);
        
        // The login page must be index 2, since the adapter's saveState, enableButton, getLogin
        // and getDevice all read mPages.get(2).
        page = (ViewGroup)inflater.inflate(R.layout.l_login, null);
        pages.add(page);
        
        mPagerAdapter = new InfoPagerAdapter(pages);
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(tag, "onActivityCreated");
        //hold the session (used during life cycle)
        if (savedInstanceState != null) {
            mProgressDisplaying = savedInstanceState.getBoolean("dialogDisplayed", false);
            mSession = savedInstanceState.getString("session");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume()");
        // Sticky registration hands over any completion event posted while the fragment was
        // paused, so a result that arrives during recreation still reaches its handler.
        EventBus.getDefault().registerSticky(this);
        if (mProgressDisplaying) {
            showProgressDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause()");
        // The dialog is dismissed before the window goes away, but mProgressDisplaying is left set
        // so onResume reopens it while the request is still pending.
        hideProgressDialog();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d(tag, "onSaveInstanceState()");
        savedInstanceState.putBoolean("dialogDisplayed", mProgressDisplaying);
        savedInstanceState.putString("session", mSession);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Each handler removes its event after handling it, so a later registerSticky does not replay
     * a result that was already processed.
     */
    public void onEventMainThread(E.SignInCompleted e) {
        Log.d(tag, "sticky event SignInCompleted received");
        onSignedIn(e.session, e.exception);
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

    /**
     * Asks AccountManager for a token for every Google account whose name equals the selected
     * login. A null login matches none, and then no request is made and the button is enabled.
     */
    private void obtainToken(String login) {
        Log.d(tag, "obtainToken(): login=" + login);
        AccountManager accountManager = AccountManager.get(getActivity());
        Account[] accounts = accountManager.getAccountsByType("com.google");
        AccountManagerCallback<Bundle> cb = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                // Re-enabled before the result is read, so every outcome, including a failure,
                // lets the user press the button again.
                mPagerAdapter.enableButton(true);
                Log.d(tag, "accessing user account");
                try {
                    Bundle b = future.getResult();
                    Log.d(tag, "bundle: " + b);

                    // When the account needs the user's consent, the bundle carries an intent
                    // instead of a token; starting it shows the prompt, and this callback ends
                    // without calling authorize.
                    Intent i = (Intent) b.getParcelable("intent");
                    if (i != null) {
                        Log.d(tag, "show password prompt");
                        getActivity().startActivity(i);
                    } else {
                        String accessToken = b.getString("authtoken");
                        Log.d(tag, "access token received");
                        authorize(accessToken);                        
                    }
                } catch (OperationCanceledException e) {
                    Log.d(tag, "user forbade to access credentials");
                    getActivity().finish();
                } catch (Exception e) {
                    Log.d(tag, "Unexpected exception", e);
                    requestFailed(R.string.failed_authorization_notification);
                }
            }
        };
        boolean requested = false;
        for (Account account : accounts) {
            if (account.name.equals(login)) {
                // The callback is passed with no handler, so AccountManager runs it on the main
                // thread, where it may touch the button and start activities.
                accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", null, getActivity(), cb, null);
                requested = true;
            }
        }
        // Without a request no callback comes, so the button is enabled again here.
        if (!requested) {
            mPagerAdapter.enableButton(true);
        }
    }
    
    /**
     * Shows the progress dialog here; it stays up through sign-in and device registration until
     * one of the completion handlers hides it.
     */
    private void authorize(String token) {
        String login = mPagerAdapter.getLogin();
        Log.d(tag, "authorize(): login=" + login);
        showProgressDialog();
        App.getApiService().signIn(login, "google", token, new Api.AuthCallback() {

            @Override
            public void onResult(String session, Exception exception) {
                Log.d(tag, "signIn result: " + (session != null ? "session received" : "no session"));
                // Posting sticky rather than calling onSignedIn directly keeps the result until a
                // resumed fragment registers and consumes it.
                EventBus.getDefault().postSticky(new E.SignInCompleted(session, exception));
            }

            @Override
            public void onUnauthorized() {
                Log.d(tag, "signIn result: unauthorized");
                // Unauthorized becomes a null session with no exception, which onSignedIn reports
                // as a failed authorization.
                EventBus.getDefault().postSticky(new E.SignInCompleted(null, null));
            }
        });
    }
    
    private void addDevice(final Device d) {
        Log.d(tag, "addDevice(): device " + d);
        App.getApiService().addDevice(mSession, d, new Api.AddDeviceCallback() {

            @Override
            public void onResult(boolean added, Exception exception) {
                Log.d(tag, "addDevice result: " + added);
                // exceeded is false here, so onDeviceAdded decides only on the added flag.
                EventBus.getDefault().postSticky(new E.AddDeviceCompleted(false, added, d, exception));
            }

            @Override
            public void onExceeded() {
                Log.d(tag, "addDevice exceeded");
                // exceeded true with added false makes onDeviceAdded fetch the device list instead
                // of reporting a failure.
                EventBus.getDefault().postSticky(new E.AddDeviceCompleted(true, false, d, null));
            }
        });
    }

    private void getDevices() {
        Log.d(tag, "getDevices()");
        App.getApiService().getDevices(mSession, new Api.GetDevicesCallback() {

            @Override
            public void onResult(ArrayList<Device> devices, Exception exception) {
                // A null device list signals failure to onDevicesObtained.
                EventBus.getDefault().postSticky(new E.GetDevicesCompleted(devices, exception));
            }
        });
    }

    /**
     * Three outcomes: an exception means a network error, a null session means authorization
     * failed, and otherwise the session is kept and the device is registered with the dialog still
     * showing.
     */
    private void onSignedIn(String session, Exception exception) {
        if (exception != null) {
            Log.d(tag, "network error on user sign in");
            hideProgressDialog();
            mProgressDisplaying = false;
            requestFailed(R.string.network_error_notification);
        } else if (session == null) {
            //failed authorization
            Log.d(tag, "failed to authorize user\n", exception);
            hideProgressDialog();
            mProgressDisplaying = false;
            requestFailed(R.string.failed_authorization_notification);
        } else {
            // Stored before addDevice because addDevice sends mSession with the request.
            mSession = session;
            Log.d(tag, "user was authorized successfully");
            String id = getDeviceId();
            Log.d(tag, "DEVICE ID: " + id);
            addDevice(new Device(id, mPagerAdapter.getDevice()));
        }
    }

    private void onDeviceAdded(boolean exceeded, boolean added, Device d, Exception exception) {
        String login = mPagerAdapter.getLogin();
        // When the limit is exceeded, the dialog stays up while the device list is fetched;
        // onDevicesObtained hides it.
        if (exceeded) {
            getDevices();
        } else {
            hideProgressDialog();
            mProgressDisplaying = false;
            if (!added) {
                Log.d(tag, "failed to add device " + d + "\n", exception);
                requestFailed(R.string.network_error_notification);
            } else {
                Log.d(tag, "device " + d + " was added successfully");
                // Login, session and the device as JSON are written before the encryption and
                // inventory managers start; apply updates the in-memory preferences at once, so
                // those managers can read the new values.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("login", login);
                editor.putString("session", mSession);
                editor.putString("device", d.toJson());
                editor.apply();
                Log.d(tag, "saved locally: login=" + login + " device=" + d);
                App.getEncryptionManager().init();
                App.getInventoryManager().register();
            }
        }
    }
    
    /**
     * On success the login, session, this device and the server's list are posted as a sticky
     * DevicesExceeded event for another subscriber to act on; this fragment does not handle it.
     */
    private void onDevicesObtained(ArrayList<Device> devices, Exception exception) {
        hideProgressDialog();
        mProgressDisplaying = false;
        if (devices != null) {
            Log.d(tag, "got device list successfully");
            String login = mPagerAdapter.getLogin();
            String id = getDeviceId();
            Log.d(tag, "showDevicesList(): DEVICE ID: " + id);
            EventBus.getDefault().postSticky(new E.DevicesExceeded(login, mSession,
                new Device(id, mPagerAdapter.getDevice()), devices));            
        } else {
            Log.d(tag, "failed to get devices\n", exception);
            requestFailed(R.string.network_error_notification);
        }
    }

    private void requestFailed(int stringId) {
        Toast.makeText(getActivity(), getString(stringId), Toast.LENGTH_SHORT).show();
    }

    /**
     * A name-based UUID of the ANDROID_ID's UTF-8 bytes gives the same id for the same input each
     * time. When ANDROID_ID equals the fixed constant below, the telephony device id is hashed
     * instead, and a random UUID is used when that is unavailable or encoding fails; the random id
     * differs on every call.
     */
    private String getDeviceId() {
        String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String res;
        try {
            if (!"9774d56d682e549c".equals(androidId)) {
                res = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            } else {
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                res = tm != null && tm.getDeviceId() != null ? UUID.nameUUIDFromBytes(tm.getDeviceId().getBytes("utf8")).toString() : UUID.randomUUID().toString();
            }
        } catch (UnsupportedEncodingException e) {
            Log.d(tag, "failed to get device id: UnsupportedEncodingException");
            res = UUID.randomUUID().toString();
        }
        return res;
    }

    /**
     * Uppercases only the first character, so "samsung" gives "Samsung" and "iPhone" gives
     * "IPhone"; null or empty input gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void showProgressDialog() {
        Log.d(tag, "showProgressDialog()");
        // Indeterminate and not cancelable, so the user cannot dismiss it while a request runs.
        mProgressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.dlg_authorization_title), true, false);
        mProgressDisplaying = true;
    }

    private void hideProgressDialog() {
        Log.d(tag, "hideProgressDialog()");
        // Hiding also re-enables the login button, so each failure path that ends the request
        // leaves the button usable.
        mPagerAdapter.enableButton(true);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //do nothing
    }

    @Override
    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
        //do nothing
    }

    @Override
    public void onPageSelected(int pos) {
        // For pos 1, indicator 1 becomes active and indicators 0 and 2 inactive.
        for (int i = 0; i < mPageIndicators.length; ++i) {
            mPageIndicators[i].setImageResource(pos == i ? R.drawable.viewpager_indicator_active : R.drawable.viewpager_indicator_inactive);
        }
    }

    /**
     * Serves a fixed list of prebuilt page views, fills each one on first display, and acts as the
     * click listener for the login button.
     */
    public class InfoPagerAdapter extends PagerAdapter implements View.OnClickListener {

        private List<ViewGroup> mPages = null;
        //keep the indication of the initialization of each page
        private boolean[] mInits;
        /**
         * Device name and spinner position come from restoreState and are applied when the login
         * page is first set up.
         */
        private String mDeviceName;
        private int mSelectedEmail;

        public InfoPagerAdapter(List<ViewGroup> pages) {
            mPages = pages;
            mInits = new boolean[] {false, false, false};
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // setupView runs before the page is attached, so it is filled before it is first
            // displayed.
            ViewGroup v = mPages.get(position);
            setupView(position);
            collection.addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, so identity of the two is the match.
            return view.equals(object);
        }

        public void setupView(int pos) {
            if (!mInits[pos]) {
                Log.d(tag, "setupView(): pos=" + pos);

                ViewGroup root = mPages.get(pos);
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
                TextView tv = (TextView) root.findViewById(R.id.tv_header);
                tv.setTypeface(tf);

                switch (pos) {
                    case 0:
                        tv.setText(getString(R.string.control_page_title));

                        tv = (TextView) root.findViewById(R.id.tv_footer);
                        tv.setTypeface(tf);
                        tv.setText(getString(R.string.control_page_text));
                        break;
                    case 1:
                        tv.setText(getString(R.string.sync_page_title));
                        
                        tv = (TextView) root.findViewById(R.id.tv_footer);
                        tv.setTypeface(tf);
                        tv.setText(getString(R.string.sync_page_text));
                        break;
                        
                    case 2:
                        // Only account names that match the email pattern are offered; obtainToken
                        // later looks up the account whose name equals the selection.
                        List<String> emails = new ArrayList<>();
                        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                        Account[] accounts = AccountManager.get(getActivity()).getAccountsByType("com.google");
                        for (Account account : accounts) {
                            if (emailPattern.matcher(account.name).matches()) {
                                emails.add(account.name);
                            }
                        }
                        Spinner s = (Spinner) root.findViewById(R.id.spin_accounts);  
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, emails);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        s.setAdapter(adapter);
                        // mSelectedEmail defaults to 0, the first account, unless restoreState
                        // supplied a saved position.
                        s.setSelection(mSelectedEmail);
                        
                        EditText edt = (EditText) root.findViewById(R.id.edt_device);
                        // A restored name wins over the generated one, so text the user typed
                        // survives recreation.
                        if (mDeviceName != null) {
                            edt.setText(mDeviceName);
                        } else {
                            edt.setText(getDeviceName());
                        }
                        
                        Button btn = (Button) root.findViewById(R.id.btn_go);
                        btn.setOnClickListener(this);
                        break;
                    default:
                        // Do nothing
                        break;
                }
                mInits[pos] = true;
            }
        }

        @Override
        public Parcelable saveState() {
            Bundle b = new Bundle();
            // Reads the login page views directly, whether or not that page has been set up.
            ViewGroup v = mPages.get(2);
            b.putCharSequence("deviceName", ((EditText) v.findViewById(R.id.edt_device)).getText().toString());
            b.putInt("selectedEmailPos", ((Spinner) v.findViewById(R.id.spin_accounts)).getSelectedItemPosition());
            return b;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            if (state != null) {
                // Only a non-null state is read; the email position falls back to 0 when the key
                // is absent.
                mDeviceName = ((Bundle) state).getCharSequence("deviceName").toString();
                mSelectedEmail = ((Bundle) state).getInt("selectedEmailPos", 0);
            }
        }
        
        @Override
        public void onClick(View view) {
            Button btn = (Button) view;
            // Disabled to block a second token request; obtainToken or the callbacks enable it
            // again.
            btn.setEnabled(false);
            String login = mPagerAdapter.getLogin();
            obtainToken(login);
        }
        
        public void enableButton(boolean enabled) {
            ViewGroup v = mPages.get(2);
            Button btn  = (Button) v.findViewById(R.id.btn_go);
            btn.setEnabled(enabled);
        }
        
        public String getLogin() {
            ViewGroup v = mPages.get(2);
            Spinner s = (Spinner)v.findViewById(R.id.spin_accounts);
            // Returns null when the spinner is empty, and obtainToken then matches no account and
            // re-enables the button.
            return (String)s.getSelectedItem();
        }
        
        public String getDevice() {
            ViewGroup v = mPages.get(2);
            return ((EditText) v.findViewById(R.id.edt_device)).getText().toString();
        }
        
        /**
         * Avoids repeating the maker: manufacturer "samsung" with model "SM-G900" gives "Samsung
         * SM-G900", while a model that already starts with the exact manufacturer string is only
         * capitalized.
         */
        private String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        }
    }
}
