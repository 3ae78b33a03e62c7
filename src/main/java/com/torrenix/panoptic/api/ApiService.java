/*
 * Runs as an Android service that talks to a REST backend through a shared AsyncHttpClient,
 * covering sign-in, devices, panels, inventory, purchases, package downloads and the product
 * catalogue. A sync runnable on a private HandlerThread first pushes locally unsynced purchases
 * and panel adds, updates and removals, then pulls the backend panel list and inventory. The last
 * step posts SyncCompleted, which this service also receives: on success it opens a long poll
 * whose 200 reply starts the next sync, and on failure it schedules a delayed retry whose delay
 * doubles each time. A 401 from most calls goes to obtainToken, which gets an account auth token,
 * signs in, binds the device to the new session, stores it and restarts sync. Most requests read
 * the current session from the "session" key of the default SharedPreferences when they are made,
 * and logout wipes that key along with every local store.
 */
package com.torrenix.panoptic.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpClient.FileCallback;
import com.koushikdutta.async.http.AsyncHttpClient.JSONArrayCallback;
import com.koushikdutta.async.http.AsyncHttpClient.JSONObjectCallback;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.SignUpActivity;
import com.torrenix.panoptic.api.Chain.Chainable;
import com.torrenix.panoptic.content.IconLoader;
import com.torrenix.panoptic.content.PackageManager;
import com.torrenix.panoptic.content.PanelConfig;
import com.torrenix.panoptic.content.PanelManager;
import com.torrenix.panoptic.iab.Product;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

/**
 * Used both as a sticky started service and as a bound service; clients reach this instance
 * through LocalBinder.getService() and call its public methods directly. It registers with
 * EventBus in onCreate, so the onEvent methods receive events posted anywhere in the app.
 */
public class ApiService extends Service {

	private static final String tag = "ApiService";
	/**
	 * Base delay for a retry sync; connect() doubles mConnectionTimeout after each use, and a
	 * successful SyncCompleted or connect(true) puts it back to this value.
	 */
	private static final long CONNECT_TIMEOUT = 60*1000; // msec
	/**
	 * Debounce window for syncPanel: a panel edit is sent only after 5 s pass with no newer
	 * syncPanel call.
	 */
	private static final long PANEL_UPDATE_TIMEOUT = 5*1000; // msec
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	public static final String AUTH_TOKEN_TYPE_USERINFO_PROFILE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	
	/**
	 * Current retry delay: 60000 ms at first, then 120000, 240000 and so on while connect(false)
	 * keeps being called without a successful sync in between.
	 */
	private long mConnectionTimeout = CONNECT_TIMEOUT;
	/**
	 * Handler on the api_service thread; the sync, retry and panel-sync runnables all run here,
	 * one at a time and off the main thread.
	 */
	private Handler mHandler;
	/**
	 * Set by logout() and cleared by restartSync() and authorize(); while it is set, SyncCompleted
	 * does not reopen polling and downloadPackage cancels at once.
	 */
	private boolean mLoggedOut;
	private AsyncHttpClient mHttpClient;
	private DownloadManager mDownloadManager;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Last download started by downloadPackage; cancelDownload cancels it.
	 */
	private Future<File> mCurrentDownload;
	/**
	 * Open long-poll request; it is cancelled before a new poll starts after SyncCompleted, and
	 * again on logout.
	 */
	private Future<JSONObject> mConnectionFuture;
	/**
	 * Pending debounced panel sync, kept so the next syncPanel call can remove it before
	 * scheduling another.
	 */
	private Runnable mPanelSyncRunnable;
	
	public class LocalBinder extends Binder {
        public ApiService getService() {
            // Return this instance so clients can call public methods
            return ApiService.this;
        }
    }
	
	@Override
	public void onCreate() {
		Log.d(tag, "onCreate");
		
        // The default client is shared; poll() fetches the same default instance.
        mHttpClient = AsyncHttpClient.getDefaultInstance();
        mDownloadManager = DownloadManager.getInstance(this);
		// The thread is not kept in a field; onDestroy stops it through the handler's looper.
		HandlerThread ht = new HandlerThread("api_service");
		ht.start();
        mHandler = new Handler(ht.getLooper());
        // After this call, the onEvent methods receive posted events until onDestroy unregisters.
        EventBus.getDefault().register(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not used.
		return START_STICKY;
	}
	
	@Override
    public IBinder onBind(Intent intent) {
		Log.d(tag, "onBind");
        return mBinder;
    }

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(tag, "onUnbind");
		// Drops any queued sync, retry or panel-sync runnable when the last client unbinds;
		// returning false means onRebind will not be called later.
		mHandler.removeCallbacksAndMessages(null);
		return false;
	}
	
	@Override
	public void onDestroy() {
		Log.d(tag, "onDestroy");
		mHandler.removeCallbacksAndMessages(null);
		// The queue has just been cleared, so quitSafely only ends the api_service thread's
		// looper.
		mHandler.getLooper().quitSafely();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * Posted by getInventoryAsync at the end of each sync run. When there is no error, it replaces
	 * any open long poll with a new one on the stored session and resets the retry delay; when
	 * there is an error, it schedules another sync with connect(false). Example: two failed runs
	 * in a row retry after 60 s and then after 120 s.
	 */
	public void onEvent(E.SyncCompleted e) {
		Log.d(tag, "SyncCompleted event received");
		if (mLoggedOut) {
			Log.d(tag, "don't restart polling. Logged out");
		} else if (e.exception == null) {
			if (mConnectionFuture != null) {
				Log.d(tag, "cancel prev long polling");
				// Cancelling first stops an older poll from staying open beside the one
				// startPolling opens next.
				mConnectionFuture.cancel(true);
			}
			String session = PreferenceManager.getDefaultSharedPreferences(ApiService.this).getString("session", "");
			startPolling(session);
			// A sync that ended without error resets the retry delay, so the next failure waits 60
			// s again.
			mConnectionTimeout = CONNECT_TIMEOUT;
		} else {
			connect(false);
		}
	}
	
	public void onEvent(E.LogoutRequested e) {
		Log.d(tag, "LogoutRequested event received");
		logout();
	}
	
	/**
	 * Sends this single purchase at once as a one-step chain; addPurchasesAsync posts it only if
	 * purchase storage holds an entry for that sku.
	 */
	public void onEvent(E.PurchaseMade e) {
		Log.d(tag, "PurchaseMade event received: sku=" + e.sku + " paid="+e.paid);
		Map<String, Boolean> map = new HashMap<>();
		map.put(e.sku, e.paid);
		new Chain<Map<String, Boolean>>().then(addPurchasesAsync(map)).done();
	}
	
	/**
	 * Turns the removePurchase outcome into events: status 200 posts PurchaseRemovalCompleted,
	 * while any other status or an exception posts PurchaseRemovalFailed. A 401 also posts a
	 * failure and then renews the session through obtainToken.
	 */
	public void onEvent(E.PurchaseRemoved e) {
		Log.d(tag, "PurchaseRemoved event received: driver id=" + e.driverId);
		removePurchase(e.driverId, new Api.RemovePurchaseCallback() {
			
			@Override
			public void onResult(String id, int status, Exception exception) {
				Log.d(tag, "removePurchase result: id=" + id + " deleted? " + status);
				if (exception == null) {
					if (status == 200) {
						Log.d(tag, "removed purchase of a trial driver " + id + " successfully");
						EventBus.getDefault().post(new E.PurchaseRemovalCompleted(id));
					} else {
						Log.d(tag, "failed to remove purchase of a trial driver " + id);
						EventBus.getDefault().post(new E.PurchaseRemovalFailed(id, new Exception("Invalid status: " + status)));
					}
				} else {
					Log.d(tag, "failed to remove purchase: id=" + id);
					EventBus.getDefault().post(new E.PurchaseRemovalFailed(id, exception));
				}
			}
			
			@Override
			public void onUnauthorized() {
				EventBus.getDefault().post(new E.PurchaseRemovalFailed(e.driverId, new Exception("Unauthorized response status")));
				obtainToken();
			}
		});
	}

	/**
	 * Local-only changes are ignored. A panel that the panel manager no longer holds is deleted on
	 * the backend, a known panel with no panel object in the event gets a debounced sync, and
	 * otherwise the panel is posted as new at once.
	 */
	public void onEvent(E.PanelModified e) {
		if (!e.localOnly) {
			Log.d(tag, "PanelModified event received");
			
			if (App.getPanelManager().get(e.panelId) == null) {
				new Chain<String>().then(removePanelsAsync(Arrays.asList(e.panelId))).done();
			} else if (e.panel == null) {
				syncPanel(e.panelId);
			} else {
				new Chain<String>().then(addPanelsAsync(Arrays.asList(e.panelId))).done();
			}		
		}
	}
	
	public void onEvent(E.WidgetModified e) {
		syncPanel(e.panelId);
	}
	
	/**
	 * Debounces panel uploads: each call removes the pending runnable and schedules a new one 5 s
	 * later, so several quick edits lead to a single request. The runnable looks up the panel only
	 * when it runs, so it acts on the panel's state at that moment.
	 */
	private void syncPanel(final String panelId) {
		mHandler.removeCallbacks(mPanelSyncRunnable);
		mPanelSyncRunnable = () -> {
			Log.d(tag, "run updated panel sync");
			
			if (App.getPanelManager().get(panelId) == null) {
				Log.d(tag, "panel " + panelId + "is already removed. Cancel posting updates");
			} else if (App.getPanelManager().get(panelId).getRevision() != 0) {
				new Chain<String>().then(updatePanelsAsync(Arrays.asList(panelId))).done();
			} else {
				Log.d(tag, "first, post a new unsynced panel to the backend: " + panelId);
				new Chain<String>().then(addPanelsAsync(Arrays.asList(panelId))).done();
			}
		};
		mHandler.postDelayed(mPanelSyncRunnable, PANEL_UPDATE_TIMEOUT);
	}
	
	/**
	 * One full sync run. It first pushes what is still unsynced locally (stored purchases, then
	 * new, updated and removed panels), then pulls the panel list and the inventory. The lists are
	 * read from the stores when the runnable runs, not when it is created. The inventory step
	 * posts SyncCompleted, which either opens polling or schedules a retry.
	 */
	private Runnable mSyncRunnable = () -> {
		Log.d(tag, "run sync");		
		new Chain<Integer>()			
		.then(addPurchasesAsync(App.getPurchaseStorage().getSkus()))
		.then(addPanelsAsync(App.getPanelManager().getNew()))
		.then(updatePanelsAsync(App.getPanelManager().getUpdated()))
		.then(removePanelsAsync(App.getPanelManager().getRemoved()))
		.then(getPanelsAsync())
		.then(getInventoryAsync())
		.done();
	};
	
	/**
	 * Clears the logged-out flag and queues a sync to run as soon as the handler is free,
	 * replacing any sync still waiting there, such as a delayed retry from connect().
	 */
	public void restartSync() {
		Log.d(tag, "restartSync()");
		mLoggedOut = false;
		mHandler.removeCallbacks(mSyncRunnable);
		mHandler.post(mSyncRunnable);
	}
	
	/**
	 * Exchanges a login and provider token for a backend session. The callback gets the session
	 * string on 200 and onUnauthorized on 401. It gets an exception for any other status, a
	 * transport error, a 200 body without a session field, or a failure while building the body.
	 */
	public void signIn(String login, String provider, String token, final Api.AuthCallback cb) {
		Log.d(tag, "signIn: login=" + login + " provider=" + provider);
		try {
			Log.d(tag, "BASE_URL http://backend.example/api");
			AsyncHttpPost post = new AsyncHttpPost("http://backend.example/api/login");
			// A two-minute timeout set for this request only.
			post.setTimeout(120000);
			
			JSONObject body = new JSONObject()
				.put("login", login)
				.put("token", token)
				.put("provider", provider);
			
			post.setBody(new JSONObjectBody(body));
			mHttpClient.execute(post, new JSONObjectCallback() {
				
				@Override
				public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
					Log.d(tag, "onCompleted: signIn " + String.valueOf(cb));
					try {
						if (e != null) {
							Log.d(tag, "signIn exception: ", e);
							cb.onResult(null, e);
						} else {
							// The status is read only after the transport-error branch above, so
							// src is present here.
							int status = src.getHeaders().getHeaders().getResponseCode();
							Log.d(tag, "signIn status: " + status);
							if (status == 401) { // unauthorized
								cb.onUnauthorized();
							} else if (status == 200) { // OK
								cb.onResult(json.getString("session"), null);
							} else {
								cb.onResult(null, new Exception("Invalid response status: " + status));
							}
						}
					} catch (JSONException jsonEx) {
						// json.getString throws when a 200 body lacks "session", and that case
						// reaches the callback as an error.
						cb.onResult(null, jsonEx);
					}
				}
			});
			
		} catch (JSONException e) {
			cb.onResult(null, e);
		}
	}
	
	/**
	 * Ends a session on the backend. The callback only learns whether the status was 200; other
	 * statuses give false with no exception.
	 */
	public void signOut(String session, final Api.LogOutCallback cb) {
		Log.d(tag, "signOut: session=" + session);
		
		AsyncHttpPost post = new AsyncHttpPost("http://backend.example/api/logout/" + session);				
		mHttpClient.execute(post, new JSONObjectCallback() {
			
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
				Log.d(tag, "onCompleted: signOut " + String.valueOf(cb));
				if (e != null) {
					Log.d(tag, "signOut exception: ", e);
					cb.onResult(false, e);
				} else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "signOut status: " + status);
					cb.onResult(status == 200, null);
				}
			}
		});
	}

	/**
	 * Lists a session's devices. On 200 the array is parsed by parseDevices, and a parse failure
	 * reaches the callback as a null list with a null exception.
	 */
	public void getDevices(String session, final Api.GetDevicesCallback cb) {
		Log.d(tag, "getDevices: session=" + session);
		
		AsyncHttpGet get =  new AsyncHttpGet("http://backend.example/api/" + session + "/devices");
		mHttpClient.execute(get, new JSONObjectCallback() {

			@Override
			public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
				Log.d(tag, "onCompleted: getDevices " + String.valueOf(cb));
				if (e != null) {
					Log.d(tag, "getDevices exception: ", e);
					cb.onResult(null, e);
				} else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "getDevices status: "+status);
					if (status == 200) {
						ArrayList<Device> devices = parseDevices(json);
						cb.onResult(devices, null);
					} else {
						cb.onResult(null, new Exception("Invalide response status: " + status));
					}	
				}
			}
		});
	}
	
	/**
	 * Registers the device id (as duid) and name under the session. Status 406 calls onExceeded.
	 * Statuses 200 and 409 both count as success, so a device the backend reports as a conflict is
	 * still accepted. Any other status gives false.
	 */
	public void addDevice(String session, final Device d, final Api.AddDeviceCallback cb) {
		Log.d(tag, "addDevice: session=" + session + " device=" + d);
		try {
			AsyncHttpPost post = new AsyncHttpPost("http://backend.example/api/" + session + "/devices");
			JSONObject json = new JSONObject()
							.put("duid", d.getId())
							.put("name", d.getName());
			post.setBody(new JSONObjectBody(json));
			
			mHttpClient.execute(post, new JSONObjectCallback() {

				@Override
				public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject jsonObject) {
					Log.d(tag, "onCompleted: add device " + String.valueOf(cb));
					if (e != null) {
						Log.d(tag, "addDevice exception: ", e);
						cb.onResult(false, e);
					} else {
						int status = src.getHeaders().getHeaders().getResponseCode();
						Log.d(tag, "addDevice status: " + status);
						if (status == 406) { // not acceptable
							cb.onExceeded();
						} else cb.onResult(status == 200 || status == 409, null);	
					}
				}
			});			
		} catch (JSONException e) {
			cb.onResult(false, e);
		}		
	}
	
	/**
	 * Sends a PUT with no body for the device id under the given session. A 401 goes to
	 * onUnauthorized, 200 to onResult(null), and other statuses, transport errors or a malformed
	 * URI go to onResult with an exception.
	 */
	public void updateDevice(String session, final Device d, final Api.UpdateDeviceCallback cb) {
		Log.d(tag, "updateDevice: session=" + session + " device="+d);
		try {
			URI uri = new URI("http://backend.example/api/" + session + "/devices/" + d.getId());
			AsyncHttpRequest put = new AsyncHttpRequest(uri, "PUT");
						
			mHttpClient.execute(put, new JSONObjectCallback() {
				
				@Override
				public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject jsonObject) {
					Log.d(tag, "onCompleted: update device " + String.valueOf(cb));
					if (e != null) {
						Log.d(tag, "updateDevice exception: ", e);
						cb.onResult(e);
					} else {
						int status = src.getHeaders().getHeaders().getResponseCode();
						Log.d(tag, "updateDevice status: " + status);
						if (status == 401) {
							cb.onUnauthorized();
						} else if (status == 200) {
							cb.onResult(null);
						} else {
							cb.onResult(new Exception("Invalid response status: " + status));
						}
					}
				}
			});
			
		} catch (URISyntaxException e) {
			cb.onResult(e);
		}
	}
	
	/**
	 * DELETE of a device; the result is true only for status 200, and a malformed URI reaches the
	 * callback as false with the exception.
	 */
	public void removeDevice(String session, final Device d, final Api.RemoveDeviceCallback cb) {
		Log.d(tag, "removeDevice: session=" + session + " device="+d);
		try {
			URI uri = new URI("http://backend.example/api/" + session + "/devices/" + d.getId());
			AsyncHttpRequest delete = new AsyncHttpRequest(uri, "DELETE");
						
			mHttpClient.execute(delete, new JSONObjectCallback() {
				
				@Override
				public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject jsonObject) {
					Log.d(tag, "onCompleted: remove device " + String.valueOf(cb));
					if (e != null) {
						Log.d(tag, "removeDevice exception: ", e);
						cb.onResult(false, e);
					} else {
						int status = src.getHeaders().getHeaders().getResponseCode();
						Log.d(tag, "removeDevice status: " + status);
						cb.onResult(status == 200, null);
					}
				}
			});
			
		} catch (URISyntaxException e) {
			cb.onResult(false, e);
		}
	}
	
	/**
	 * Fetches the panel list for one display, using the session stored when the call is made.
	 * Status 200 hands back the whole JSON object, 401 calls onUnauthorized, and any other status
	 * becomes an exception.
	 */
	public void getPanels(String display, final Api.GetPanelsCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		Log.d(tag, "getPanels(): session=" + session + " display=" + display);
		
		AsyncHttpGet get =  new AsyncHttpGet("http://backend.example/api/" + session + "/panels?display=" + display);			
		mHttpClient.execute(get, new JSONObjectCallback() {

			@Override
			public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
				Log.d(tag, "onCompleted: getPanels" + String.valueOf(cb));
				// a JSON parse failure with status 404 is treated as unauthorized
				if (e != null) {
					// This check reads the status from src inside the error branch, so it depends
					// on a response having arrived whenever the error is a JSONException.
					if (e instanceof JSONException && src.getHeaders().getHeaders().getResponseCode() == 404) {
						Log.d(tag, "getPanels unauthorized");
						cb.onUnauthorized();
					} else {
						Log.d(tag, "getPanels exception: ", e);
						cb.onResult(null, e);
					}					
				} else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "getPanels(): status=" + status);
					if (status == 200) {
						cb.onResult(json, null);
					} else if (status == 401) {
						cb.onUnauthorized();
					} else {
						cb.onResult(null, new Exception("Invalid response status: " + status));
					}
				}
			}
		});
	}
	
	/**
	 * Requests one panel. A rev of -1 omits the revision query; otherwise "?revision=N" follows a
	 * trailing slash, so panel p1 at rev 3 gives the path panels/p1/?revision=3.
	 */
	public void getPanel(String panelId, int rev, final Api.GetPanelCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		Log.d(tag, "getPanel: session=" + session + " panelId=" + panelId + " rev=" + rev);
		
		AsyncHttpGet get =  new AsyncHttpGet("http://backend.example/api/"+session+"/panels/"+panelId+"/"+(rev==-1 ? "" : "?revision="+rev));			
		mHttpClient.execute(get, new JSONObjectCallback() {

			@Override
			public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
				Log.d(tag, "onCompleted: getPanel");
				if (e != null) {
					// A 304 has no JSON body, so it surfaces as an error; the null checks cover
					// errors where no response came back, and a 304 is reported through
					// onNonModified.
					if (src != null && src.getHeaders().getHeaders() != null && src.getHeaders().getHeaders().getResponseCode() == 304) {
						Log.d(tag, "not-modified status for panel " + panelId);
						cb.onNonModified();
					} else {
						Log.d(tag, "getPanel exception: ", e);
						cb.onResult(null, e);
					}
				} else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "getPanel(): status=" + status);
					if (status == 200) {
						Log.d(tag, "getPanel(): " + json.toString());
						cb.onResult(json, null);
					} else if (status == 401) {
						cb.onUnauthorized();
					} else {
						cb.onResult(null, new Exception("Invalid response status: " + status));
					}
				}
			}
		});
	}
	
	/**
	 * Posts a new panel body. The callback gets the revision the backend assigns on 200, or -1
	 * when that field is missing, the status is neither 200 nor 401, or the request failed.
	 * addPanelsAsync reads -1 without an exception as "left unsynced".
	 */
	public void addPanel(String panelId, JSONObject p, final Api.AddPanelCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		Log.d(tag, "addPanel: session=" + session);
		
		AsyncHttpPost post = new AsyncHttpPost("http://backend.example/api/" + session + "/panels");
		post.setBody(new JSONObjectBody(p));
		mHttpClient.execute(post, new JSONObjectCallback() {
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
				Log.d(tag, "onCompleted: add panel " + String.valueOf(cb));
				if (e != null) {
					Log.d(tag, "addPanel exception: ", e);
					cb.onResult(panelId, -1, e);
				} else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "addPanel(): status=" + status);
					if (status == 200) {
						try {
							// getInt throws when the 200 body has no revision, and that case is
							// reported as -1 without an exception.
							int rev = json.getInt("revision");
							Log.d(tag, "addPanel(): revision " + rev);
							cb.onResult(panelId, rev, null);
						} catch (JSONException e1) {
							Log.d(tag, "failed to parse created panel revision");
							cb.onResult(panelId, -1, null);
						}
					} else if (status == 401) {
						cb.onUnauthorized();
					} else {
						cb.onResult(panelId, -1, null);
					}
				}
			}
		});
	}
	
	/**
	 * PUTs the full panel JSON. Here rev is used only for logging, so whatever revision the
	 * backend checks comes from the body. Status 200 returns the new revision, 426 goes to
	 * onModified, 401 goes to onUnauthorized, and anything else gives -1.
	 */
	public void updatePanel(final String panelId, int rev, JSONObject p, final Api.UpdatePanelCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		Log.d(tag, "updatePanel: session=" + session + " panelId=" + panelId + " rev=" + rev);
		Log.d(tag, "updatePanel: " + p.toString());
		
		try {
			URI uri = new URI("http://backend.example/api/" + session + "/panels/" + panelId);
			AsyncHttpRequest put = new AsyncHttpRequest(uri, "PUT");
			put.setBody(new JSONObjectBody(p));
			mHttpClient.execute(put, new JSONObjectCallback() {
				@Override
				public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
					Log.d(tag, "onCompleted: update panel " + String.valueOf(cb));
					if (e != null) {
						Log.d(tag, "updatePanel exception: ", e);
						cb.onResult(panelId, -1, e);
					} else {
						int status = src.getHeaders().getHeaders().getResponseCode();
						Log.d(tag, "updatePanel(): status=" + status);
						if (status == 200) {
							try {
								int rev = json.getInt("revision");
								Log.d(tag, "updatePanel(): revision " + rev);
								cb.onResult(panelId, rev, null);
							} catch (JSONException e1) {
								Log.d(tag, "failed to parse updated panel revision");
								cb.onResult(panelId, -1, null);
							}
						} else if (status == 426) { // upgrade required
							Log.d(tag, "panel " + panelId + " was modified on another user device");
							cb.onModified(panelId);
						} else if (status == 401) {
							cb.onUnauthorized();
						} else {
							cb.onResult(panelId, -1, null);
						}
					}
				}
			});
			
		} catch (URISyntaxException e) {
			// A malformed URI is reported as -1 with no exception, so updatePanelsAsync marks the
			// panel as updated-unsynced again.
			cb.onResult(panelId, -1, null);
		}
	}
	
	
	/**
	 * DELETE of a panel. The callback gets removed=true only on 200, and 401 calls onUnauthorized
	 * instead.
	 */
	public void removePanel(final String panelId, final Api.RemovePanelCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		Log.d(tag, "removePanel: session=" + session + " panelId=" + panelId);
		try {
			URI uri = new URI("http://backend.example/api/" + session + "/panels/" + panelId);
			AsyncHttpRequest delete = new AsyncHttpRequest(uri, "DELETE");

			mHttpClient.execute(delete, new JSONObjectCallback() {
				@Override
				public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
					Log.d(tag, "onCompleted: remove panel " + String.valueOf(cb));
					if (e != null) {
						Log.d(tag, "removePanel exception: ", e);
						cb.onResult(panelId, false, e);
					} else {
						int status = src.getHeaders().getHeaders().getResponseCode();
						Log.d(tag, "removePanel(): status=" + status);
						if (status == 401) {
							cb.onUnauthorized();
						} else {
							cb.onResult(panelId, status == 200, null);
						}
					}
				}
			});
			
		} catch (URISyntaxException e) {
			cb.onResult(panelId, false, e);
		}
	}
	
	/**
	 * Fetches the inventory object for the stored session, following the same status rules as
	 * getPanels.
	 */
	public void getInventory(final Api.GetInventoryCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		Log.d(tag, "getInventory(): session=" + session);
		
		AsyncHttpGet get =  new AsyncHttpGet("http://backend.example/api/" + session + "/inventory");
		mHttpClient.execute(get, new JSONObjectCallback() {

			@Override
			public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
				Log.d(tag, "onCompleted: getInventory " + String.valueOf(cb));
				// a JSON parse failure with status 404 is treated as unauthorized
				if (e != null) {
					if (e instanceof JSONException && src.getHeaders().getHeaders().getResponseCode() == 404) {
						Log.d(tag, "getInventory unauthorized");
						cb.onUnauthorized();
					} else {
						Log.d(tag, "getInventory exception: ", e);
						cb.onResult(null, e);
					}					
				} else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "getInventory status: " + status);
					if (status == 200) {
						cb.onResult(json, null);
					} else if (status == 401) {
						cb.onUnauthorized();
					} else {
						cb.onResult(null, new Exception("Invalid response status: " + status));
					}
				}
			}
		});	
	}
	
	/**
	 * Posts one purchase body. Apart from 401, it passes the raw status to the callback, and a
	 * transport error gives -1, so addPurchasesAsync decides what 200 and 403 mean. The sku and
	 * paid values are passed back so the callback can store the purchase again on failure.
	 */
	public void addPurchase(final String sku, boolean paid, JSONObject p, final Api.AddPurchaseCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		Log.d(tag, "addPurchase: session=" + session + " " + p.toString());
		
		AsyncHttpPost post = new AsyncHttpPost("http://backend.example/api/" + session + "/purchases");
		post.setBody(new JSONObjectBody(p));
		
		Log.d(tag, "addPurchase(): body=" + p.toString());
		
		mHttpClient.execute(post, new JSONObjectCallback() {

			@Override
			public void onCompleted(Exception e, AsyncHttpResponse source, JSONObject result) {
				Log.d(tag, "onCompleted: add purchase " + String.valueOf(cb));
				if (e != null) {
					Log.d(tag, "addPurchase exception: ", e);
					cb.onResult(sku, paid, -1, e);
				} else {
					int status = source.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "addPurchase(): status=" + status);
					if (status == 401) {
						cb.onUnauthorized(sku, paid);
					} else {
						cb.onResult(sku, paid, status, null);
					}						
				}
			}
		});	
	}
	
	/**
	 * DELETE of a purchase by id. A transport error or a malformed URI gives status 0 with the
	 * exception; otherwise the raw status goes back, except that 401 calls onUnauthorized.
	 */
	public void removePurchase(final String id, final Api.RemovePurchaseCallback cb) {
		String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
		try {
			URI uri = new URI("http://backend.example/api/" + session + "/purchases/" + id);
			AsyncHttpRequest delete = new AsyncHttpRequest(uri, "DELETE");
						
			mHttpClient.execute(delete, new JSONObjectCallback() {
				
				@Override
				public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject jsonObject) {
					Log.d(tag, "onCompleted: remove purchase " + String.valueOf(cb));
					if (e != null) {
						Log.d(tag, "removePurchase() exception: ", e);
						cb.onResult(id, 0, e);
					} else {
						int status = src.getHeaders().getHeaders().getResponseCode();
						Log.d(tag, "removeDevice status: " + status);
						if (status == 401) {
							cb.onUnauthorized();
						} else {
							cb.onResult(id, status, null);
						}
					}
				}
			});			
		} catch (URISyntaxException e) {
			cb.onResult(id, 0, e);
		}
	}
	
	/**
	 * Downloads a package into the temp directory, sending the encryption manager's public key as
	 * a query parameter. The future is kept in mCurrentDownload so cancelDownload can stop it.
	 * Only status 200 hands the file on; any other status hands back null with an exception.
	 */
	public void downloadPackage(final String packageId, final String sku, final Api.DownloadCallback cb) {
		if (mLoggedOut) {
			Log.d(tag, "cancel downloadPackage(). Logged out");
			cb.onCancelled();
		} else {
			String session = PreferenceManager.getDefaultSharedPreferences(this).getString("session", "");
			// A random UUID file name keeps repeated or parallel downloads of the same package
			// from writing to one file.
			String fname = App.getTempDirPath() + File.separator + UUID.randomUUID().toString();
			String key = App.getEncryptionManager().getPublicKey();
			
			Log.d(tag, "downloadPackage: session=" + session + " packageId=" + packageId + " fname=" + fname);
			
			String url = "http://backend.example/api/" + session + "/inventory/" + packageId + "?key=" + key;
			// getFile writes the body to fname and passes that File to the callback.
			mCurrentDownload = mHttpClient.getFile(url, fname,  new FileCallback() {
		        @Override
		        public void onCompleted(Exception e, AsyncHttpResponse src, File f) {
		        	Log.d(tag, "onCompleted: downloadPackage");
		            if (e != null) {
		            	Log.d(tag, "downloadPackage exception: ", e);
		            	cb.onResult(sku, null, e);
		            } else {
						int status = src.getHeaders().getHeaders().getResponseCode();
						Log.d(tag, "downloadPackage status: " + status);
						if (status == 200) {
							// e is null on this branch, so the file arrives with no error.
							cb.onResult(sku, f, e);
						} else {
							cb.onResult(sku, null, new Exception("Invalid response status: " + status));
						}
		            }
		        }
			});
		}
	}
	
	/**
	 * Fetches the store catalogue as a JSON array, maps it with Gson to Product[], and posts
	 * ProductsUpdated with either the items or an error. On success it then queues icon downloads;
	 * skus and urls are filled together, so each index in one list matches the same index in the
	 * other for loadBitmaps.
	 */
	public void getProducts() {
		Log.d(tag, "getProducts()");
		AsyncHttpGet get = new AsyncHttpGet("http://backend.example/store/v2/drivers");
		mHttpClient.execute(get, new JSONArrayCallback() {
			@Override
		    public void onCompleted(Exception e, AsyncHttpResponse src, JSONArray json) {
				Log.d(tag, "onCompleted: getProducts()");
		        if (e != null) {
		        	Log.d(tag, "getProducts() exception: ", e);
		        	EventBus.getDefault().post(new E.ProductsUpdated(null, e));
		        } else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "getProducts(): status=" + status);
					if (status == 200) {
						Gson gson = new Gson();
						// Gson parses the string form of the array again, so Product's field names
						// must match the JSON keys.
						Product[] items = gson.fromJson(json.toString(), Product[].class);
						EventBus.getDefault().post(new E.ProductsUpdated(items, null));
						
						List<String> skus = new ArrayList<String>();
						List<String> urls = new ArrayList<String>();
						for (Product p : items) {
							// skip icons that are already downloaded and trial drivers
							if (!IconLoader.hasIcon(p.sku) && !p.sku.endsWith(".trial")) {
								skus.add(p.sku);
								urls.add(App.formatIconUrl(ApiService.this, p.icon));
							}
						}
						IconLoader.loadBitmaps(App.getPackageIconDirPath(), skus, urls);
					} else {
						EventBus.getDefault().post(new E.ProductsUpdated(null, new Exception("Invalid response status: " + status)));
					}
		        }
		    }
		});	
	}
	
	// long-polling
	private Api.LongPollingCallback mLongPollingCallback;
	/**
	 * Sets a fresh long-poll callback and opens the first request. A poll answered with 200 starts
	 * a full sync, whose SyncCompleted then opens the next poll; a timeout opens a new poll at
	 * once on the same session; a 401 renews the session through obtainToken.
	 */
	private void startPolling(final String session) {
		Log.d(tag, "startPolling session="+session);
    	mLongPollingCallback = new Api.LongPollingCallback() {
    		@Override
    		public void onResult(String sessionToken, Exception exception) {
    			Log.d(tag, "onResult: long polling connection closed");
    			if (exception == null) { // notification from backend
    				Log.d(tag, "notification from backend to start sync");
    				restartSync();
    			} else {
    				Log.d(tag, "timeout exception: start new polling");
    				// Calling startPolling again replaces mLongPollingCallback with one bound to
    				// the same session.
    				startPolling(sessionToken);
    			}
    		}
    		
    		@Override
    		public void onUnauthorized() {
    			Log.d(tag, "session " + session + " is no longer valid. Open a new one");
    			obtainToken();
    		}
    	};
    	poll(session);
	}
	
	/**
	 * Opens one long-poll GET with a five-minute timeout and keeps its future so it can be
	 * cancelled. Timeouts and 200 go to the current mLongPollingCallback, 401 goes to its
	 * onUnauthorized, and every other error or status schedules a retry sync with connect(false).
	 */
	public void poll(final String session) {
		Log.d(tag, "poll(): session=" + session);
		AsyncHttpGet get =  new AsyncHttpGet("http://backend.example/api/" + session +"/poll");
		get.setTimeout(5*60*1000); // 5 minutes
		
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		// The future returned here is the one that logout and SyncCompleted cancel.
		mConnectionFuture = client.executeJSONObject(get, new JSONObjectCallback() {
			
			@Override
			public void onCompleted(Exception e, AsyncHttpResponse src, JSONObject json) {
				Log.d(tag, "onCompleted: polling");
				if (e != null) {
					Log.d(tag, "poll exception: " + e.getMessage());
					if (e instanceof TimeoutException) { // start polling again					
							mLongPollingCallback.onResult(session, e);
					} else {
						connect(false);
					}
				} else {
					int status = src.getHeaders().getHeaders().getResponseCode();
					Log.d(tag, "onCompleted: polling status code " + status);
					if (status == 200) {						
						mLongPollingCallback.onResult(session, null);
					} else if (status == 401){
						mLongPollingCallback.onUnauthorized();
					} else {
						// Any other status, such as 500, reconnects as a failed request does.
						connect(false);
					}	
				}
			}
		});	
	}
	
	/**
	 * Builds Device objects from the "devices" array. Any JSON error, including a missing array,
	 * returns null instead of a partial list.
	 */
	private ArrayList<Device> parseDevices(JSONObject json) {
		ArrayList<Device> list = null;
		try {
			JSONArray arr = json.getJSONArray("devices");
			list = new ArrayList<Device>(arr.length());
			for (int i=0; i<arr.length(); ++i) {
				Device d = new Device(arr.getJSONObject(i));
				list.add(d);
			}
		} catch (JSONException e) {
			Log.d(tag, "failed to parse device list");
			list = null;
		}
		return list;
	}
	
	/**
	 * Chain step that posts purchases one at a time. Each callback removes the entry just
	 * answered, updates purchase storage and posts an event, then sends the next entry with itself
	 * as the callback. chain.done() is called once no entries remain. For {a=true, b=false}, it
	 * posts one entry, waits for its result, then posts the other in the map's iteration order,
	 * and finishes after the second result.
	 */
	private Chainable addPurchasesAsync(Map<String, Boolean> skusUnsynced) {
		return chain -> {
			Log.d(tag, "run addPurchasesAsync");
			// iterator.remove() works on this copy, so the map passed in stays as it is.
			Map<String, Boolean> skus = new HashMap<String, Boolean>(skusUnsynced);
			Iterator<Map.Entry<String, Boolean>> iterator = skus.entrySet().iterator();
			
			Api.AddPurchaseCallback cb = new Api.AddPurchaseCallback() {
				@Override
				public void onResult(String sku, boolean paid, int status, Exception exception) {
					Log.d(tag, "addPurchase result: sku=" + sku + " status=" + status);
					// Removes the entry just answered; the iterator still points at it because the
					// next entry is taken only after this line.
					iterator.remove();
					if (exception == null) {
						if (status == 200) {
							Log.d(tag, "added purchase of " + sku + " successfully");
							App.getPurchaseStorage().clear(sku);
							EventBus.getDefault().post(new E.PostPurchaseCompleted(sku));
						} else if (status == 403) { // duplicated entry
							Log.d(tag, "purchase has already been posted earlier: sku=" + sku);
							// The backend already holds this purchase, so it leaves local storage
							// as on success, but it is still reported as failed with the status
							// text.
							App.getPurchaseStorage().clear(sku);
							EventBus.getDefault().post(new E.PostPurchaseFailed(sku, "" + status));
						} else {
							Log.d(tag, "stored purchase left unsynced: sku=" + sku);
							// Any other status stores the purchase back, so the next sync run
							// posts it again.
							App.getPurchaseStorage().save(sku, paid);
							EventBus.getDefault().post(new E.PostPurchaseFailed(sku, "" + status));
						}
					} else {
						Log.d(tag, "failed to post purchase info: sku=" + sku);
						// A transport error also keeps the purchase stored for the next run.
						App.getPurchaseStorage().save(sku, paid);		
						EventBus.getDefault().post(new E.PostPurchaseFailed(sku, exception.getMessage()));
					}
					
					if (iterator.hasNext()) {
						Map.Entry<String, Boolean> next = iterator.next();
						String id = next.getKey();
						boolean purchased = next.getValue();
						// The body comes from storage, not from the map: a paid purchase sends the
						// stored key parsed as a JSON object, and an unpaid one sends only {"sku":
						// key}.
						Map.Entry<String, Boolean> entry = App.getPurchaseStorage().get(id);
						if (entry != null) {
							try {
								if (purchased) { 
									addPurchase(id, purchased, new JSONObject(entry.getKey()), this);
								} else {
									JSONObject json = new JSONObject().put("sku", entry.getKey());		
									addPurchase(id, purchased, json, this);
								}
							} catch (JSONException e) {
							}
						} else {
							chain.done();
						}
					} else {
						chain.done();
					}
				}
				
				@Override
				public void onUnauthorized(String sku, boolean paid) {
					// The purchase is kept for later, the session is renewed, and the chain is
					// cancelled rather than marked done.
					App.getPurchaseStorage().save(sku, paid);		
					EventBus.getDefault().post(new E.PostPurchaseFailed(sku, "401"));
					obtainToken();
					chain.cancel();
				}
			};
			if (iterator.hasNext()) {
				Map.Entry<String, Boolean> next = iterator.next();
				String id = next.getKey();
				boolean paid = next.getValue();
				Map.Entry<String, Boolean> entry = App.getPurchaseStorage().get(id);
				try {
					if (entry != null) {
						if (paid) { 
							addPurchase(id, paid, new JSONObject(entry.getKey()), cb);
						} else {
							JSONObject json = new JSONObject().put("sku", entry.getKey());		
							addPurchase(id, paid, json, cb);
						}						
					}
				} catch (JSONException e) {
				}
			} else {
				chain.done();
			}
		};
	}
	
	/**
	 * Chain step that posts new panels one at a time, each as its toJson output. A returned
	 * revision clears the panel's unsynced mark and is set on the local panel. A result of -1 or
	 * an error marks the panel as new-unsynced again for the next run.
	 */
	private Chainable addPanelsAsync(List<String> newUnsynced) {
		return chain -> {
			Log.d(tag, "run addPanelsAsync");
			// The list is copied so that iterator.remove() does not alter the manager's list.
			List<String> panels = new ArrayList<String>(newUnsynced);
			Iterator<String> iterator = panels.iterator();
			Api.AddPanelCallback cb = new Api.AddPanelCallback() {
				@Override
				public void onResult(String panelId, int revision, Exception exception) {
					Log.d(tag, "addPanel result: panelId=" + panelId + " rev=" + revision);
					// Removes the id just answered before the next one is taken.
					iterator.remove();
					if (exception == null) {
						if (revision == -1) { // left unsynced
							Log.d(tag, "new panel left unsynced: panelId=" + panelId);
							App.getPanelManager().addUnsyncedNew(panelId);
						} else {
							Log.d(tag, "added panel "+panelId+" successfully");					
							App.getPanelManager().clearUnsynced(panelId);
							PanelConfig p = App.getPanelManager().get(panelId);
							if (p != null) {
								p.setRevision(revision);
							} else {
								Log.d(tag, "new panel synced. Failed to find it locally: panelId=" + panelId);
							}
							
						}
					} else {
						Log.d(tag, "failed to add new panel " + panelId);
						App.getPanelManager().addUnsyncedNew(panelId);
					}
					if (iterator.hasNext()) {
						String id = iterator.next();
						if (App.getPanelManager().get(id) != null) {
							try {
								addPanel(id, new JSONObject(App.getPanelManager().get(id).toJson()), this);
							} catch (JSONException e) {
							}
						} else {
							chain.done();
						}
					} else {
						chain.done();
					}
				}

				@Override
				public void onUnauthorized() {
					obtainToken();
					chain.cancel();
				}
			};
			
			if (iterator.hasNext()) {
				String id = iterator.next();
				if (App.getPanelManager().get(id) != null) {
					try {
						addPanel(id, new JSONObject(App.getPanelManager().get(id).toJson()), cb);
					} catch (JSONException e) {
					}
				}
			} else {
				chain.done();
			}
		};
	}
	
	/**
	 * Chain step that PUTs updated panels one at a time with their current toJson body. A new
	 * revision clears the unsynced mark and is set on the local panel, and -1 with no exception
	 * marks the panel updated-unsynced again.
	 */
	private Chainable updatePanelsAsync(List<String> updatedUnsynced) {
		return chain -> {
			Log.d(tag, "run updatePanelsAsync");
			List<String> panels = new ArrayList<String>(updatedUnsynced);
			Iterator<String> iterator = panels.iterator();
			Api.UpdatePanelCallback cb = new Api.UpdatePanelCallback() {
				@Override
				public void onResult(String panelId, int rev, Exception exception) {
					Log.d(tag, "updatePanel result: panelId=" + panelId + " rev=" + rev);
					// Removes the id just answered before the next one is taken.
					iterator.remove();
					if (exception == null) {
						if (rev == -1) { // left unsynced
							Log.d(tag, "locally updated panel left unsynced: panelId=" + panelId);
							App.getPanelManager().addUnsyncedUpdated(panelId);
						} else {
							Log.d(tag, "updated panel " + panelId+" successfully");
							App.getPanelManager().clearUnsynced(panelId);
							PanelConfig panel = App.getPanelManager().get(panelId);
							if (panel != null) {
								panel.setRevision(rev);
							} else {
								Log.d(tag, "updated panel synced. Failed to find it locally: panelId=" + panelId);
							}
						}
					}
					if (iterator.hasNext()) {
						String id = iterator.next();
						PanelConfig p = App.getPanelManager().get(id);
						if(p != null) {
							try {
								JSONObject body = new JSONObject(p.toJson());
								updatePanel(id, p.getRevision(), body, this);
							} catch (JSONException e) {
							}
						}
						else {
							chain.done();
						}
					} else {
						chain.done();
					}
				}

				@Override
				public void onModified(String panelId) { // user modified the panel in another device
					List<PanelManager.PanelEntity> missing = new ArrayList<>();
					missing.add(new PanelManager.PanelEntity(panelId, -1));
					mDownloadManager.addPanels(missing);
					onResult(panelId, -1, new Exception("panel " + panelId + " has a newer revision")); // go on with the chain
				}

				@Override
				public void onUnauthorized() {
					obtainToken();
					chain.cancel();
				}
			};
			
			if (iterator.hasNext()) {
				String id = iterator.next();
				PanelConfig p = App.getPanelManager().get(id);
				if(p != null) {
					try {
						JSONObject body = new JSONObject(p.toJson());
						updatePanel(id, p.getRevision(), body, cb);
					} catch (JSONException e) {
					}
				}
			} else {
				chain.done();
			}
		};
	}
	
	/**
	 * Chain step that deletes removed panels one at a time. A panel leaves the unsynced set only
	 * when its DELETE returned 200 without an error; otherwise it is marked removed-unsynced so a
	 * later run tries again.
	 */
	private Chainable removePanelsAsync(List<String> removedUnsynced) {
		return chain -> {
			Log.d(tag, "run removePanelsAsync");
			List<String> panels = new ArrayList<String>(removedUnsynced);
			Iterator<String> iterator = panels.iterator();		
			Api.RemovePanelCallback cb = new Api.RemovePanelCallback() {
				@Override
				public void onResult(String panelId, boolean removed, Exception exception) {
					Log.d(tag, "removePanel result: " + removed);
					iterator.remove();
					// Both a non-200 status and a transport error count as failure here.
					if (!removed || exception != null) {
						Log.d(tag, "failed to remove a panel: id= " + panelId);
						App.getPanelManager().addUnsyncedRemoved(panelId);
					} else {
						Log.d(tag, "removed panel "+panelId+" successfully");
						App.getPanelManager().clearUnsynced(panelId);	
					}
					if (iterator.hasNext()) {
						removePanel(iterator.next(), this);
					} else {
						chain.done();
					}
				}

				@Override
				public void onUnauthorized() {
					obtainToken();
					chain.cancel();
				}
			};
			if (iterator.hasNext()) {
				removePanel(iterator.next(), cb);
			} else {
				chain.done();
			}
		};
	}
	
	/**
	 * Chain step that pulls the panel ids for the current display and merges them through
	 * syncPanels. A failed fetch or a missing "panels" array only logs and still calls
	 * chain.done(); only a 401 cancels the chain.
	 */
	private Chainable getPanelsAsync() {
		return chain -> {
			Log.d(tag, "run getPanelsAsync");
			
			String display = App.getPanelManager().getCurrentDisplay();
			getPanels(display, new Api.GetPanelsCallback() {
				@Override
				public void onResult(JSONObject panels, Exception exception) {
					if (exception != null || panels == null) {
						Log.d(tag, "failed to get user panels\n", exception);
					} else {
						Log.d(tag, "get panels successfully: " + panels.toString());
						JSONArray arr = panels.optJSONArray("panels");
						if (arr != null) {
							Gson gson = new Gson();
							// With the raw List type, Gson chooses element types from the JSON, so
							// the backend array must hold strings to fit syncPanels' List<String>.
							syncPanels(gson.fromJson(arr.toString(), List.class));
						} else {
							Log.d(tag, "failed to parse panel ids list");
						}
					}
					chain.done();
				}

				@Override
				public void onUnauthorized() {
					obtainToken();
					chain.cancel();
				}
			});
		};
	}
	
	/**
	 * Last step of a sync run. Whether or not the fetch worked, it posts SyncCompleted with the
	 * exception (null on success), and that decides between opening a long poll and scheduling a
	 * retry. A 401 cancels instead, so no SyncCompleted is posted for that run.
	 */
	private Chainable getInventoryAsync() {
		return chain -> {
			Log.d(tag, "run getInventoryAsync");			
			getInventory(new Api.GetInventoryCallback() {
				
				@Override
				public void onResult(JSONObject packages, Exception exception) {
					if (exception != null || packages == null) {
						Log.d(tag, "failed to get user inventory\n", exception);
					} else {
						Log.d(tag, "get inventory resource successfully");
						// Runs only when the fetch returned an object with no error.
						syncInventory(packages);
					}
					EventBus.getDefault().post(new E.SyncCompleted(exception));
					chain.done();
				}

				@Override
				public void onUnauthorized() {
					obtainToken();
					chain.cancel();
				}
			});
		};
	}
	
	/**
	 * Hands the backend id list to the panel manager and queues whatever entries it returns for
	 * download.
	 */
	private void syncPanels(List<String> panels) {
		// merge local and backend collections
		List<PanelManager.PanelEntity> missing = App.getPanelManager().sync(panels);
		// if it contains unsynced entries add them to download task list
		if (!missing.isEmpty()) {
			mDownloadManager.addPanels(missing);
		} else {
			Log.d(tag, "panels are already synced");
		}
	}
	
	/**
	 * Hands the inventory object to the inventory manager and queues the entries it returns as
	 * downloads.
	 */
	private void syncInventory(JSONObject packages) {
		Log.d(tag, "syncInventory "+packages.toString());
		// merge local and backend collections
		List<PackageManager.InventoryEntity> missing = App.getInventoryManager().sync(packages);
		// if it contains unsynced entries add them to download task list
		if (!missing.isEmpty()) {
			mDownloadManager.addDownloads(missing);
		} else {
			Log.d(tag, "inventory is already synced");
		}
	}

	/**
	 * Renews an expired backend session. It finds accounts of GOOGLE_ACCOUNT_TYPE whose name
	 * equals the stored login and asks AccountManager for an auth token of the profile scope, with
	 * notifyAuthFailure set to true. A token leads to authorize(); a null token or a cancelled
	 * request posts LogoutRequested; any other failure just restarts sync. If no account matches
	 * the login, nothing is requested.
	 */
	public synchronized void obtainToken() { // in case session_id has expired
		Log.d(tag, "session is no longer valid. Open a new one");
		Context ctx = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		final String login = prefs.getString("login", "");
		Log.d(tag, "obtainToken(): login=" + login);
		AccountManager accountManager = AccountManager.get(ctx);
		Account[] accounts = accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		
		// future.getResult() is called only inside this callback, which AccountManager runs after
		// the request finishes; with a null handler it runs on the main thread.
		AccountManagerCallback<Bundle> cb = (AccountManagerFuture<Bundle> future )-> {
			try {
				Bundle bundle = future.getResult();
				String accessToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				if (accessToken == null) { // google auth token is expired
					Log.d(tag, "Google auth token is expired. Log out user");
					EventBus.getDefault().post(new E.LogoutRequested());					
				} else {
					authorize(login, accessToken);				
				}
			} catch (OperationCanceledException e) {
				Log.d(tag, "user forbade to access credentials");
				EventBus.getDefault().post(new E.LogoutRequested());
			} catch (Exception e) {
				Log.d(tag, "Unexpected exception", e);
				restartSync();
			}
		};
		for (Account a : accounts) {
			if (a.name.equals(login)) {
				// The overload that takes an options Bundle exists from API 14; older devices use
				// the form without it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					accountManager.getAuthToken(a, AUTH_TOKEN_TYPE_USERINFO_PROFILE, null, true, cb, null);		
				} else {
					accountManager.getAuthToken(a, AUTH_TOKEN_TYPE_USERINFO_PROFILE, true, cb, null);														
				}
			}
		}
	}
	
	/**
	 * Signs in with the account token under provider "google". On success it continues to
	 * updateSession. A failed sign-in or a missing session restarts sync, and a 401 requests
	 * logout.
	 */
	private void authorize(final String login, final String token) {
		Log.d(tag, "authorize(): login=" + login);
		// Clearing the flag here lets the following sync and polling run again.
		mLoggedOut = false;
		
		App.getApiService().signIn(login, "google", token, new Api.AuthCallback() {
			
			@Override
			public void onResult(final String session, Exception exception) {
				Log.d(tag, "signIn result: " + session);
				if (exception != null || session == null) {
					Log.d(tag, "failed to authorize user\n", exception);
					restartSync();
				} else {
					Log.d(tag, "user was authorized successfully");
					updateSession(session);
				}
			}
			
			@Override
			public void onUnauthorized() {
				Log.d(tag, "signIn result: unauthorized");
				EventBus.getDefault().post(new E.LogoutRequested());
			}
		});
	}
	
	/**
	 * Binds the stored device to the new session with updateDevice, and writes the session to
	 * preferences only after that succeeds. A failed update keeps the old session stored. Sync
	 * restarts in both cases, and a 401 requests logout.
	 */
	private void updateSession(final String session) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Device d = new Device(prefs.getString("device", ""));
		
		Log.d(tag, "updateSession(): new session="+session+" device " + d);

		App.getApiService().updateDevice(session, d, new Api.UpdateDeviceCallback() {
			
			@Override
			public void onResult(Exception exception) {
				if (exception != null) {
					Log.d(tag, "failed to update device in new session\n", exception);
					restartSync();
				} else {
					Log.d(tag, "new session " + session + " was updated with a device successfully");
					// apply() writes asynchronously, but the in-memory preferences already return
					// the new session to the sync that restartSync queues next.
					prefs.edit().putString("session", session).apply();
					restartSync();
				}
			}
			
			@Override
			public void onUnauthorized() {
				Log.d(tag, "updateDevice result: unauthorized");
				EventBus.getDefault().post(new E.LogoutRequested());
			}
		});
	}

	/**
	 * Stops background work first (the flag, the queued runnables and the open poll), then removes
	 * login, session and device from preferences, resets the keys, and clears the local stores,
	 * icon cache and download. The login screen opens only when the app's task is on top. The old
	 * session is read before the preferences are cleared and, if it is non-empty, signed out on
	 * the backend.
	 */
	public void logout() {
		// Set first, so a SyncCompleted event or a downloadPackage call arriving during the wipe
		// already sees it.
		mLoggedOut = true;
		mHandler.removeCallbacksAndMessages(null);
		
		if (mConnectionFuture != null) {
			Log.d(tag, "cancel obsolete long polling");
			mConnectionFuture.cancel(true);
		}
		
		Context context = getApplicationContext();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Read before the editor removes the key, because signOut below still needs it.
		String session = prefs.getString("session", "");
		Log.d(tag, "logout(): session=" + session);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("login");
		editor.remove("session");
		editor.remove("device");
		editor.apply();
		
		App.getEncryptionManager().resetKeys();
		App.getDriverRegistry().clear();
		App.getPanelManager().clearAll();
		mDownloadManager.stopDownload();
		App.getInventoryManager().clear();
		IconLoader.clearCache();
		App.getPurchaseStorage().clear();
		App.getStoreHandler().clear();
		
		if (isAppInForeground()) {
			Log.d(tag, "app is in foreground. Show login screen");
			// starting an activity from a non-activity context needs a new task
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setComponent(new ComponentName(context, SignUpActivity.class));
	        // CLEAR_TASK removes the existing activities in the task, so the login screen starts
	        // on its own.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        context.startActivity(intent);
		} else {
			Log.d(tag, "app is in background");
		}		
		
		// With no stored session, there is nothing to sign out on the backend.
		if (session.length() != 0) {
			App.getApiService().signOut(session, new Api.LogOutCallback() {
				@Override
				public void onResult(boolean signedOut, Exception exception) {
					Log.d(tag, "signOut result: " + signedOut);
					if (exception != null) {
						Log.d(tag, "failed to log out user\n", exception);
					}
					Log.d(tag, "user was logged out successfully");
					// Clears the stores again once the backend replies, whether or not sign-out
					// worked.
					App.getDriverRegistry().clear();
					App.getPanelManager().clearAll();
					App.getInventoryManager().clear();	
					mDownloadManager.stopDownload();
				} 
			});
		}
	}
	
	/**
	 * True from logout() until restartSync or authorize clears the flag.
	 */
	public synchronized boolean isLoggingOut() {
		return mLoggedOut;
	}
	
	/**
	 * Cancels only the most recent download started by downloadPackage; with none started, it does
	 * nothing.
	 */
	public void cancelDownload() {
		if (mCurrentDownload != null) {
			Log.d(tag, "stop download process");
			mCurrentDownload.cancel();
		}
	}
	
	/**
	 * Schedules the next sync after the current delay, replacing any sync already waiting, then
	 * doubles the delay. With reset set, it starts again from 60 s, and the log reports this as
	 * the network coming up. Without a success in between, the delays run 60 s, 120 s, 240 s and
	 * so on, until a successful SyncCompleted resets them.
	 */
	public void connect(boolean reset) {
		if (reset) {
			mConnectionTimeout = CONNECT_TIMEOUT;
		}
		Log.d(tag, (reset?"network is up. ":"")+"Connect in " + mConnectionTimeout + "ms");
		mHandler.removeCallbacks(mSyncRunnable);
		mHandler.postDelayed(mSyncRunnable, mConnectionTimeout);
		mConnectionTimeout *= 2;
	}
	
	/**
	 * Compares the package of the top activity in the most recent task with this app's package;
	 * when no task is listed, it returns false.
	 */
	private boolean isAppInForeground() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> l = am.getRunningTasks(1);
        if (!l.isEmpty()) {
        	ComponentName topActivity = l.get(0).topActivity;
            return topActivity.getPackageName().equals(getPackageName());
        }
        return false;
	}
}
