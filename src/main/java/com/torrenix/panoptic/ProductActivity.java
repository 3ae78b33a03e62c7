/*
 * Shows one store product, passed as JSON in the "product" extra with an optional "trial" product,
 * and runs its purchase or free download. The buy and demo handlers mark the SKU as captured in
 * the store handler, which disables the matching button. They then start either a free download or
 * an in-app billing purchase. Results come back through the download and purchase callbacks and
 * EventBus events, and each one redraws the screen with updateViews. The billing connection opens
 * in onCreate and is disposed in onDestroy.
 */
package com.torrenix.panoptic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torrenix.panoptic.content.IconLoader;
import com.torrenix.panoptic.iab.InAppBilling;
import com.torrenix.panoptic.iab.Product;
import com.torrenix.panoptic.iab.StoreCallbackHandler;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

/**
 * Single product activity
 *
 */
@SuppressWarnings("unused")
public class ProductActivity extends Activity implements StoreCallbackHandler.DownloadCallback,
		InAppBilling.PurchaseCallback {
	
	private static final String tag = "ProductActivity";
	private Typeface mTypeface;
	private Product mProduct;
	/**
	 * Null when no trial is offered; the demo button then changes only when the product is free.
	 */
	private Product mTrialProduct;
	/**
	 * Decodes products from the extras and saved state and encodes them back for saved state.
	 */
	private Gson gson = new Gson();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(tag, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_product);
		EventBus.getDefault().register(this);
		
		mTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		mProduct = gson.fromJson(getIntent().getStringExtra("product"), Product.class);
		if(getIntent().hasExtra("trial")) {
			mTrialProduct = gson.fromJson(getIntent().getStringExtra("trial"), Product.class);
		}
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(mProduct.name);
		setupViews();
		App.getStoreHandler().getIab().connect(getApplicationContext(), null);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		App.getStoreHandler().getIab().dispose();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(mTrialProduct != null) {
			savedInstanceState.putString("trial", gson.toJson(mTrialProduct));
		}
		savedInstanceState.putString("product", gson.toJson(mProduct));
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The trial is restored only if it was saved, so a missing key leaves the value set in
		// onCreate.
		if(savedInstanceState.getString("trial", null) != null) {
			mTrialProduct = gson.fromJson(savedInstanceState.getString("trial", ""), Product.class);
		}
		mProduct = gson.fromJson(savedInstanceState.getString("product", ""), Product.class);
	}
	
	/**
	 * Override to catch Up button click
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(tag, "onOptionsItemSelected()");
		if(item.getItemId() == android.R.id.home) {
			finish();
		}
	    return super.onOptionsItemSelected(item);
	}
	
	private void setupViews() {
		// A SKU still captured by an earlier buy or download shows a notice, and updateViews keeps
		// its button disabled.
		if(App.getStoreHandler().isSkuCaptured(mProduct.sku)) {
			Toast.makeText(this, getString(R.string.sku_captured_notification), Toast.LENGTH_LONG).show();
		}
		updateViews();
	}
	
	private void updateViews() {
		// Update product info
		ImageView productIcon = (ImageView)findViewById(R.id.img_product_icon);
		TextView nameTv = (TextView) findViewById(R.id.tv_product_name);
		TextView summaryTv = (TextView) findViewById(R.id.tv_product_summary);
		TextView copyCntTv = (TextView) findViewById(R.id.tv_copy_count);
		TextView priceTv = (TextView) findViewById(R.id.tv_price);
		Button buyBtn = (Button) findViewById(R.id.btn_buy);
		Button demoBtn = (Button) findViewById(R.id.btn_demo);
		
		IconLoader loader = new IconLoader();
		loader.loadBitmap(mProduct.sku, productIcon, false);
		
		nameTv.setText(mProduct.name);
		nameTv.setTypeface(mTypeface);
		summaryTv.setText(mProduct.ldescription);
		summaryTv.setTypeface(mTypeface);
		// The owned count comes from the inventory manager: 0 shows the no-items text, while 3
		// shows "3 " followed by the items text.
		int cnt = App.getInventoryManager().getSkuCount(mProduct.sku);
		copyCntTv.setText(cnt == 0 ? getString(R.string.no_items_text) 
				: cnt + " " + getString(R.string.items_text));
		copyCntTv.setTypeface(mTypeface);
		// Price is in millionths of a dollar, so 1990000 shows "$1.99" and 0 shows "Free".
		priceTv.setText(mProduct.price == 0 ? "Free" : "$" + mProduct.price * 1.0f / 1000000);
		priceTv.setTypeface(mTypeface);
		
		// Update buyBtn and demoBtn
		if(mProduct.price == 0) {
			buyBtn.setText(getString(R.string.download_button_text));
			demoBtn.setVisibility(View.INVISIBLE);
		} else {
			buyBtn.setText(getString(R.string.buy_button_text));
		}
		// A captured SKU disables the button, so a second purchase or download cannot start while
		// one is pending.
		buyBtn.setEnabled(!App.getStoreHandler().isSkuCaptured(mProduct.sku));
		// The trial check runs after the price check, so whenever a trial exists its owned count
		// decides the demo button, even for a free product. The button is hidden if the trial is
		// owned; otherwise it is shown and enabled unless the trial SKU is captured.
		if(mTrialProduct != null) {
			if(App.getInventoryManager().getSkuCount(mTrialProduct.sku) > 0) {
				demoBtn.setVisibility(View.INVISIBLE);
			} else {
				demoBtn.setVisibility(View.VISIBLE);
				demoBtn.setEnabled(!App.getStoreHandler().isSkuCaptured(mTrialProduct.sku));
			}
		}
	}
	
	/**
	 * Buy button click
	 * @param v
	 */
	public void onBuy(View v) {
		// The SKU is captured before either path starts, and updateViews then disables the button.
		// A failed purchase releases the SKU again in onPurchaseComplete.
		App.getStoreHandler().captureSku(mProduct.sku);
		if(mProduct.price == 0) {
			Log.d(tag, "onFreeDownload()");
			App.getStoreHandler().postFreeDownload(mProduct.sku, this);
			Toast.makeText(this, getString(R.string.starting_free_download_notification), Toast.LENGTH_LONG).show();
		} else {
			Log.d(tag, "onBuy()");
			App.getStoreHandler().getIab().purchase(this, mProduct, this);
		}
		updateViews();
	}
	
	/**
	 * Download demo button click
	 * @param v
	 */
	public void onDownloadDemo(View v) {
		Log.d(tag, "onDownloadDemo()");
		// The trial SKU is captured before the free download is posted, so updateViews disables
		// the demo button.
		App.getStoreHandler().captureSku(mTrialProduct.sku);
		App.getStoreHandler().postFreeDownload(mTrialProduct.sku, this);
		Toast.makeText(this, getString(R.string.starting_free_download_notification), Toast.LENGTH_LONG).show();
		updateViews();
	}
	
	/**
	 * Purchase complete callback
	 */
	@Override
	public void onPurchaseComplete(String purchase, String token, Exception exception) {
		Log.d(tag, "onPurchaseComplete()");
		// On failure the SKU is released, which enables the buy button again. On success the
		// purchase data and token are posted to the store handler with the product SKU.
		if(exception != null) {
			Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
			App.getStoreHandler().releaseSku(mProduct.sku);
		} else {
			Toast.makeText(this, getString(R.string.start_processing_notification), Toast.LENGTH_LONG).show();
			App.getStoreHandler().postPurchase(purchase, token, mProduct.sku, this);
		}
		updateViews();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(tag, "onActivityResult(): requestCode=" + requestCode + " resultCode=" + resultCode);
		// Every result goes to the billing helper, whatever the request code.
		App.getStoreHandler().getIab().handleActivityResult(requestCode, resultCode, data);
	}
	
	public void onEventMainThread(E.PostPurchaseFailed e) {
		Log.d(tag, "PostPurchaseFailed event received: sku=" + e.sku + " msg=" + e.msg);
		String notification;
		// A "403" message is reported as a duplicate: SKUs ending in ".trial" get the trial text,
		// and all others get the purchase text. Any other message is appended to the generic
		// failure text.
		if(e.msg.equals("403")) {
			if(e.sku.endsWith(".trial")) {
				notification = getString(R.string.duplicate_trial_notification);
			} else {
				notification = getString(R.string.duplicate_purchase_notification);
			}
		} else {
			notification = getString(R.string.post_purchase_failed_notification) + " " + e.msg;
		}
		Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
		updateViews();
	}
	
	@Override
	public void onDownloadFailed(String sku, String msg) {
		Log.d(tag, "onDownloadFailed(): sku=" + sku + " msg=" + msg);
		Toast.makeText(this, getString(R.string.download_failed_notification) + ": " + msg, Toast.LENGTH_LONG).show();
		updateViews();
	}
	
	@Override
	public void onDownloadCompleted(String sku) {
		Log.d(tag, "onDownloadCompleted(): sku=" + sku);
		updateViews();
	}
	
	public void onEventMainThread(E.IconLoaded e) {
		Log.d(tag, "IconLoaded event received");
		// A loaded icon redraws the whole screen, including the icon view.
		updateViews();
	}
}
