package com.torrenix.panoptic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import trikita.log.Log;

/**
 * Common base class for all Activities which bind to the service
 */

public abstract class BinderActivity extends Activity {
	
	private static final String tag = "BinderActivity";

    /**
     * Shared by all subclasses. There is one binding to DriverRegistryService for the whole app,
     * and mBindingRef counts the activities that have joined it and not yet finished.
     */
    protected static int mBindingRef = 0;
    protected static ServiceConnection mConnection = null;
    protected static DriverRegistryService mService = null;
    protected boolean mIsBound;        
    
    /**
     * Null until the first connection, and again after a disconnect.
     */
    public static DriverRegistryService getService() {
    	return mService;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    	Log.d(tag, "onCreate: mConnection=" + mConnection + ", mBindingRef=" + mBindingRef);
    }
    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Log.d(tag, "onDestroy: mConnection=" + mConnection + ", mBindingRef=" + mBindingRef);
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {     
    	// Saved so a recreated instance, for example after rotation, keeps its flag and onResume
    	// does not count it a second time.
    	outState.putBoolean("isBound", mIsBound);
    	Log.d(tag, "onSaveIS: mConnection=" + mConnection + ", mBindingRef=" + mBindingRef + ", mIsBound=" + mIsBound);
    	super.onSaveInstanceState(outState);
    }

    
    @Override
    protected void onRestoreInstanceState(Bundle inState) {     
    	super.onRestoreInstanceState(inState);
    	mIsBound = inState.getBoolean("isBound");
    	Log.d(tag, "onRestoreIS: mConnection=" + mConnection + ", mBindingRef=" + mBindingRef + ", mIsBound=" + mIsBound);
    }
    

    @Override
    public void onPause() {
    	super.onPause();
    	Log.d(tag, "onPause: mConnection=" + mConnection + ", mBindingRef=" + mBindingRef + ", mIsBound=" + mIsBound + ", isFinishing=" + isFinishing());
    	// Only a finishing activity releases its share. The last one, at count 1, also unbinds,
    	// using the application context the binding was made with.
    	if (this.isFinishing()) {
    	    if ((mBindingRef <= 1) && (mIsBound)) {
    			Log.d(tag, "unbindService()");
    			this.getApplicationContext().unbindService(mConnection);
    			mIsBound = false;
    	    }
            mBindingRef--;
    	}
    }
    
    
    /*
     * Returns true if bound and ready to go.
     */
    public boolean isServiceReady() {
        return (mService != null) && (mConnection != null) && (mBindingRef > 0);
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.d(tag, "onResume: mConnection=" + mConnection + ", mBindingRef=" + mBindingRef + ", mIsBound=" + mIsBound);
    	
    	boolean attamptedBind = false;
    	
    	// The first activity to resume with count 0 binds through the application context, so the
    	// binding outlives that activity. Later activities join the existing connection.
    	if (!mIsBound || mConnection == null || mBindingRef == 0) {
    		// No binding at all
    		if (mBindingRef == 0) {
    			Log.d(tag, "bindService()");
    	        mConnection = new PanopticServiceConnection(this);
        	    Intent myIntent = new Intent(this.getApplicationContext(), DriverRegistryService.class);
        	    this.getApplicationContext().bindService(myIntent, mConnection, Context.BIND_AUTO_CREATE);
        	    attamptedBind = true;
        	    mBindingRef++;
        	    mIsBound = true;
    		} else {
    			// If the first bind is still pending, mService is null here; the connection then
    			// calls this activity when it arrives (see below).
    			serviceConnected();
    			mBindingRef++;
    			mIsBound = true;
    			Log.d(tag, "already connected to service");
    		}
        }
    	
    	// We've now bound, so carry on some activities.
    	if (!attamptedBind) { // Don't do this if we are called from ServiceConnection.onServiceConnected()
    		if (mService != null) {
    			onResumeFinished();
    		} else if (mConnection != null) {
    			// The bind is still pending: its callback goes to this activity, the one now resumed,
    			// and not to one that has been recreated or left since.
    			((PanopticServiceConnection) mConnection).mActivity = this;
    		}
    	}
    	
    }
    
    
    protected abstract void serviceConnected(); // Called when service has started
    
    
    // Do stuff here that requires the service to be connected
    protected abstract void onResumeFinished();

    
    /**
     * Static so the shared connection does not hold the outer activity. mActivity is cleared after
     * the first callback for the same reason.
     */
    private static class PanopticServiceConnection implements ServiceConnection {

        private BinderActivity mActivity;
        
        public PanopticServiceConnection(BinderActivity act) {
        	mActivity = act;
        }
        
        public void onServiceConnected(ComponentName name, IBinder boundService ) {
        	Log.d(tag, "Service connected");
        	DriverRegistryService.LocalBinder binder = (DriverRegistryService.LocalBinder)boundService;
        	mService = binder.getService();
        	
        	// serviceConnected() always runs before onResumeFinished().
        	mActivity.serviceConnected();
        	mActivity.onResumeFinished();
        	mActivity = null;
        	
        }

        public void onServiceDisconnected(ComponentName name) {
        	Log.d(tag, "Service disconnected");
        	mService = null;
        }
    }
    

}
