/*
 * Reacts to connectivity broadcasts by asking the API service to connect whenever a network is
 * connected or connecting. If the service does not exist yet, the receiver registers on EventBus
 * and connects when ApiServiceReady arrives. It unregisters first, so it handles that event once.
 */
package com.torrenix.panoptic.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

  private static final String tag = ConnectivityReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    if (isNetworkAvailable(context)) {
      Log.d(tag, "onReceive(): network connection established");
      if(App.getApiService() == null) {
        // wait for the api service to become ready
        EventBus.getDefault().register(this);
      } else {
        App.getApiService().connect(true);
      }
    } else {
      Log.d(tag, "onReceive(): network connection is down");
    }
  }

  private boolean isNetworkAvailable(Context context) {
    // Having no active network, or one that is neither connected nor connecting, counts as
    // unavailable. A network that is still connecting counts as available.
    boolean connected = true;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    if(activeNetwork != null) {
      Log.d(tag, "activeNetwork " + activeNetwork.toString());
    }
    if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
      connected = false;
    }
    return connected;
  }

  public void onEvent(E.ApiServiceReady e) {
    Log.d(tag, "ApiServiceReady event received");
    EventBus.getDefault().unregister(this);
    App.getApiService().connect(true);
  }
}
