package com.torrenix.panoptic.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * In-app billing as the store uses it: connect, buy a product, finish a purchase once its package
 * has been handed over.
 */
public interface InAppBilling {

	interface PurchaseCallback {
		/** purchase is the purchase data JSON; exception is set when nothing was bought. */
		void onPurchaseComplete(String purchase, String token, Exception exception);
	}

	interface ConsumeListener {
		void onConsumptionCompleted();
	}

	/** listener may be null. */
	void connect(Context context, ConsumeListener listener);

	void dispose();

	void purchase(Activity activity, Product product, PurchaseCallback callback);

	void handleActivityResult(int requestCode, int resultCode, Intent data);

	void handleDownloadComplete(String sku, PurchaseResult result);
}
