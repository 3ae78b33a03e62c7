/*
 * Tracks in-flight paid purchases and free downloads per SKU, and reports their outcome to a
 * callback the caller supplies. postPurchase and postFreeDownload record the SKU in memory and in
 * the app's purchase storage, register the callback, then post E.PurchaseMade on the EventBus.
 * Result events come back through the onEventMainThread handlers. These pass paid results to the
 * billing object's handleDownloadComplete, and finish or fail the callback. captureSku, releaseSku
 * and isSkuCaptured stop a second flow starting for a SKU that is still held here or in storage.
 * onCreate must run before init, since init posts the billing connection onto the handler that
 * onCreate creates.
 */
package com.torrenix.panoptic.iab;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.gson.Gson;
import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import trikita.log.Log;

public class StoreCallbackHandler extends Service {
    private static final String tag = "StoreCallbackHandler";

    /**
     * Parses the purchase JSON string given to postPurchase into a Purchase.
     */
    private Gson gson = new Gson();
    /**
     * One callback per SKU. A later post for the same SKU replaces it. It is removed after a
     * DownloadCompleted or PackageCopyAdded event for that SKU, or after a "403" failure.
     */
    private Map<String, DownloadCallback> mDownloadCallbacks = new HashMap<String, DownloadCallback>();
    /**
     * Paid flows awaiting a result. The event handlers check for an entry here to tell a paid flow
     * from a free one.
     */
    private Map<String, PurchaseResult> mPendingPurchases = new HashMap<String, PurchaseResult>();
    private List<String> mPendingFreeDrivers = new ArrayList<String>();
    private Set<String> mCapturedSkus = new HashSet<String>();
    /**
     * Runs on the "store_facade" background thread created in onCreate, so connectBilling does not
     * run on the caller's thread.
     */
    private Handler mHandler;
    private InAppBilling mIab;
    private final IBinder mBinder = new LocalBinder();

    public interface DownloadCallback {
        void onDownloadFailed(String sku, String msg);
        void onDownloadCompleted(String sku);
    }

    public class LocalBinder extends Binder {
        public StoreCallbackHandler getService() {
            return StoreCallbackHandler.this;
        }
    }

    /**
     * Registering with EventBus lets the onEventMainThread methods receive events on the main
     * thread until onDestroy unregisters them.
     */
    public void onCreate() {
        Log.d(tag, "onCreate");
        EventBus.getDefault().register(this);
        HandlerThread ht = new HandlerThread("store_facade");
        ht.start();
        mHandler = new Handler(ht.getLooper());
    }

    public IBinder onBind(Intent intent) {
        Log.d(tag, "onBind");
        return mBinder;
    }

    /**
     * Returning false tells Android not to call onRebind when clients bind again.
     */
    public boolean onUnbind(Intent intent) {
        Log.d(tag, "onUnbind");
        return false;
    }

    public void onDestroy() {
        Log.d(tag, "onDestroy");
        EventBus.getDefault().unregister(this);
    }

    public void init() {
        Log.d(tag, "init store facade");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                connectBilling();
            }
        });
    }

    /**
     * Creates the billing object and connects it. The listener disposes of that billing object
     * once consumption completes.
     */
    final void connectBilling() {
        mIab = new GoogleBilling();
        mIab.connect(this, new InAppBilling.ConsumeListener() {
            @Override
            public void onConsumptionCompleted() {
                Log.d(tag, "onConsumptionCompleted()");
                mIab.dispose();
            }
        });
    }

    public InAppBilling getIab() {
        return mIab;
    }

    /**
     * Claims the SKU for one purchase flow. For example, calling captureSku("x") twice without
     * releaseSku("x") in between makes the second call throw IllegalStateException.
     */
    synchronized public void captureSku(String sku) {
        Log.d(tag, "captureSku(): sku=" + sku);
        if (isSkuCaptured(sku)) {
            throw new IllegalStateException("This is unfinished purchase process for SKU: " + sku);
        }
        mCapturedSkus.add(sku);
    }

    /**
     * Also clears the SKU from persistent storage, so isSkuCaptured returns false afterwards.
     */
    synchronized public void releaseSku(String sku) {
        Log.d(tag, "releaseSku(): sku=" + sku);
        mCapturedSkus.remove(sku);
        App.getPurchaseStorage().clear(sku);
    }

    /**
     * Checks storage first, so a SKU that storage still holds, including one reloaded from
     * preferences, counts as captured even when the in-memory set does not contain it.
     */
    synchronized public boolean isSkuCaptured(String sku) {
        Log.d(tag, "isSkuCaptured(): sku=" + sku);
        if (App.getPurchaseStorage().has(sku)) {
            Log.d(tag, "sku " + sku + " is still being handled in Panoptic");
            return true;
        }
        return mCapturedSkus.contains(sku);
    }

    /**
     * The pending result, the stored bundle and the callback are all recorded before PurchaseMade
     * is posted, so the result handlers can find them. The true flag marks the flow as paid.
     */
    public void postPurchase(String purchase, String token, String sku, DownloadCallback callback) {
        Log.d(tag, "postPurchase(): sku=" + sku);
        Purchase p = gson.fromJson(purchase, Purchase.class);
        PurchaseResult r = new PurchaseResult().token(token).purchase(p);
        mPendingPurchases.put(sku, r);
        App.getPurchaseStorage().put(sku, purchase);
        mDownloadCallbacks.put(sku, callback);
        EventBus.getDefault().post(new E.PurchaseMade(sku, true));
    }

    /**
     * A null bundle makes storage record this SKU as free. The false flag on PurchaseMade marks
     * the flow as unpaid.
     */
    public void postFreeDownload(String sku, DownloadCallback callback) {
        Log.d(tag, "postFreeDownload(): sku=" + sku);
        mPendingFreeDrivers.add(sku);
        Log.d(tag, "start sending request to get free driver");
        App.getPurchaseStorage().put(sku, null);
        mDownloadCallbacks.put(sku, callback);
        EventBus.getDefault().post(new E.PurchaseMade(sku, false));
    }

    /**
     * Throws when the SKU is pending neither as paid nor as free. A free SKU needs no billing step
     * here, so only paid results go on to handleDownloadComplete.
     */
    public void onEventMainThread(E.PostPurchaseCompleted e) {
        Log.d(tag, "PostPurchaseCompleted event received: sku=" + e.sku);
        PurchaseResult r = mPendingPurchases.get(e.sku);
        if ((r == null) && !mPendingFreeDrivers.contains(e.sku)) {
            throw new RuntimeException("Failed to complete purchase flow. Purchase is lost");
        }
        if (r != null) {
            mIab.handleDownloadComplete(e.sku, r);
        }
    }

    /**
     * A message of "403" drops the SKU's capture, pending entry and callback. Any other message
     * leaves that state in place. For a paid flow, handleDownloadComplete still receives the
     * result that was read before the removal.
     */
    public void onEventMainThread(E.PostPurchaseFailed e) {
        Log.d(tag, "PostPurchaseFailed event received: sku=" + e.sku + " msg=" + e.msg);
        PurchaseResult r = mPendingPurchases.get(e.sku);
        if ((r == null) && !mPendingFreeDrivers.contains(e.sku)) {
            throw new RuntimeException("Failed to complete purchase flow. Purchase is lost");
        }
        if (r != null) {
            if (e.msg.equals("403")) {
                Log.d(tag, "release sku " + e.sku + " after duplicate attempt to download the trial version");
                mCapturedSkus.remove(e.sku);
                mPendingPurchases.remove(e.sku);
                mDownloadCallbacks.remove(e.sku);
            }
            mIab.handleDownloadComplete(e.sku, r);
        } else {
            if (e.msg.equals("403")) {
                Log.d(tag, "release sku " + e.sku + " after duplicate attempt to download the trial version");
                mCapturedSkus.remove(e.sku);
                mPendingFreeDrivers.remove(e.sku);
                mDownloadCallbacks.remove(e.sku);
            }
        }
    }

    /**
     * On an exception, the callback fails but the SKU stays captured and pending. On success, the
     * capture and pending entries are cleared. Either way the callback is removed, so a later
     * event for the same SKU only logs. Storage is not cleared here.
     */
    public void onEventMainThread(E.DownloadCompleted e) {
        Log.d(tag, "DownloadCompleted event received");
        if (mDownloadCallbacks.get(e.sku) == null) {
            Log.d(tag, "no purchase callback registered");
        } else {
            if (e.exception != null) {
                mDownloadCallbacks.get(e.sku).onDownloadFailed(e.sku, e.exception.getMessage());
            } else {
                mCapturedSkus.remove(e.sku);
                mDownloadCallbacks.get(e.sku).onDownloadCompleted(e.sku);
                mPendingPurchases.remove(e.sku);
                mPendingFreeDrivers.remove(e.sku);
            }
            mDownloadCallbacks.remove(e.sku);
        }
    }

    /**
     * Follows the same steps as the DownloadCompleted handler, with a non-null e.msg standing for
     * failure.
     */
    public void onEventMainThread(E.PackageCopyAdded e) {
        Log.d(tag, "PackageCopyAdded event received");
        if (mDownloadCallbacks.get(e.sku) == null) {
            Log.d(tag, "no purchase callback registered");
        } else {
            if (e.msg != null) {
                mDownloadCallbacks.get(e.sku).onDownloadFailed(e.sku, e.msg);
            } else {
                mCapturedSkus.remove(e.sku);
                mDownloadCallbacks.get(e.sku).onDownloadCompleted(e.sku);
                mPendingPurchases.remove(e.sku);
                mPendingFreeDrivers.remove(e.sku);
            }
            mDownloadCallbacks.remove(e.sku);
        }
    }

    /**
     * Resets all in-memory tracking and disposes of billing. Purchase storage is left as it is.
     * Requires connectBilling to have run first, since mIab is otherwise null.
     */
    synchronized public void clear() {
        mPendingFreeDrivers.clear();
        mPendingPurchases.clear();
        mDownloadCallbacks.clear();
        mCapturedSkus.clear();
        mIab.dispose();
    }
}
