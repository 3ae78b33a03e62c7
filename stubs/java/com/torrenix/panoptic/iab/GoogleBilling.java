// Stand-in for Google Play in-app billing, which cannot be had here: every purchase answers unpaid.
package com.torrenix.panoptic.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class GoogleBilling implements InAppBilling {

	/** Nothing to connect to; the listener (may be null) is never called, as nothing is consumed. */
	@Override
	public void connect(Context context, ConsumeListener listener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void purchase(Activity activity, Product product, PurchaseCallback callback) {
		callback.onPurchaseComplete(null, null, new Exception("Google Play billing is unavailable: " + product.name + " was not paid"));
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void handleDownloadComplete(String sku, PurchaseResult result) {
	}
}
