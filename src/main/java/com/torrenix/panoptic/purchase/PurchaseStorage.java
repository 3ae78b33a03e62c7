/*
 * Keeps per-SKU records of paid purchases, with their bundle strings, and of free downloads, in
 * two tiers. Pending entries live only in memory. Saved entries are also written to the
 * "purchases" and "free_drivers" SharedPreferences and reloaded in the constructor. put adds a
 * pending entry, and save moves a pending entry into the saved tier. get, has and getSkus query
 * the records, and the clear methods remove them from both tiers and from preferences.
 */
package com.torrenix.panoptic.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import trikita.log.Log;

public class PurchaseStorage {

    private static final String tag = "PurchaseStorage";
    public static final String PURCHASE_PREFS_NAME = "purchases";
    public static final String FREE_DRIVERS_PREFS_NAME = "free_drivers";

    /**
     * Reloaded from the paid preferences. The cast to String matches save, which writes only
     * strings there.
     */
    private Map<String, String> mFailedPurchases = new HashMap<String, String>();
    /**
     * Only the keys of the free preferences are read. save stores true for each key.
     */
    private List<String> mFailedFree = new ArrayList<String>();
    private Map<String, String> mPendingPurchases = new HashMap<String, String>();
    private List<String> mPendingFree = new ArrayList<String>();
    private SharedPreferences mPaidPrefs;
    private SharedPreferences mFreePrefs;

    public PurchaseStorage(Context context) {
        mPaidPrefs = context.getSharedPreferences(PURCHASE_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> purchases = mPaidPrefs.getAll();
        for (Map.Entry<String, ?> entry : purchases.entrySet()) {
            mFailedPurchases.put(entry.getKey(), (String)entry.getValue());
        }
        mFreePrefs = context.getSharedPreferences(FREE_DRIVERS_PREFS_NAME, Context.MODE_PRIVATE);
        Map<String, ?> free = mFreePrefs.getAll();
        for (Map.Entry<String, ?> entry : free.entrySet()) {
            mFailedFree.add(entry.getKey());
        }
    }

    /**
     * A null bundle marks the SKU as free, and free SKUs are added only once. A paid SKU's bundle
     * replaces any earlier pending bundle for it.
     */
    synchronized public void put(String sku, String inappBundle) {
        if (inappBundle == null) {
            if (!mPendingFree.contains(sku)) {
                Log.d(tag, "put(): sku=" + sku);
                mPendingFree.add(sku);
            }
        } else {
            mPendingPurchases.put(sku, inappBundle);
        }
    }

    /**
     * Moves the SKU from the pending tier to the saved tier and persists it with commit, which
     * writes synchronously.
     */
    synchronized public void save(String sku, boolean paid) {
        if (paid) {
            mFailedPurchases.put(sku, mPendingPurchases.get(sku));
            mPendingPurchases.remove(sku);
            mPaidPrefs.edit().putString(sku, mFailedPurchases.get(sku)).commit();
        } else {
            mFailedFree.add(sku);
            mPendingFree.remove(sku);
            mFreePrefs.edit().putBoolean(sku, true).commit();
        }
    }

    /**
     * Returns (bundle, true) for a paid SKU, (sku, false) for a free one, and null when the SKU is
     * unknown. Paid records are checked before free ones, and saved ones before pending. For
     * example, a SKU with both a saved and a pending bundle yields the saved bundle.
     */
    synchronized public Map.Entry<String, Boolean> get(String sku) {
        if ((mFailedPurchases.get(sku) != null) || (mPendingPurchases.get(sku) != null)) {
            if (mFailedPurchases.get(sku) != null) {
                return new AbstractMap.SimpleEntry<String, Boolean>(mFailedPurchases.get(sku), true);
            }
            if (mPendingPurchases.get(sku) != null) {
                return new AbstractMap.SimpleEntry<String, Boolean>(mPendingPurchases.get(sku), true);
            }
        } else {
            if (mFailedFree.contains(sku)) {
                return new AbstractMap.SimpleEntry<String, Boolean>(sku, false);
            }
            if (mPendingFree.contains(sku)) {
                return new AbstractMap.SimpleEntry<String, Boolean>(sku, false);
            }
        }
        return null;
    }

    /**
     * Removes the SKU from all four collections and from both preference files.
     */
    synchronized public void clear(String sku) {
        Log.d(tag, "clear(): sku=" + sku);
        mPendingPurchases.remove(sku);
        mFailedPurchases.remove(sku);
        mPaidPrefs.edit().remove(sku).commit();
        mPendingFree.remove(sku);
        mFailedFree.remove(sku);
        mFreePrefs.edit().remove(sku).commit();
    }

    synchronized public void clear() {
        mPendingPurchases.clear();
        mFailedPurchases.clear();
        mPendingFree.clear();
        mFailedFree.clear();
        mPaidPrefs.edit().clear().commit();
        mFreePrefs.edit().clear().commit();
    }

    /**
     * Reports saved entries only. A SKU saved as both paid and free maps to false, because the
     * free loop runs second.
     */
    synchronized public Map<String, Boolean> getSkus() {
        Map<String, Boolean> skus = new HashMap<String, Boolean>();
        for (String sku : mFailedPurchases.keySet()) {
            skus.put(sku, true);
        }
        for (String sku : mFailedFree) {
            skus.put(sku, false);
        }
        return skus;
    }

    /**
     * True if any of the four collections holds the SKU, pending or saved.
     */
    synchronized public boolean has(String sku) {
        return (mFailedPurchases.get(sku) != null) ||
            (mPendingPurchases.get(sku) != null) ||
            mFailedFree.contains(sku) ||
            mPendingFree.contains(sku);
    }
}
