/*
 * Hosts the product list fragment under a progress bar that is shown on each resume and hidden
 * once a ProductsUpdated event arrives on the bus. The activity is on the bus only between
 * onCreate and onDestroy, and the action bar's up arrow closes it.
 */
package com.torrenix.panoptic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.torrenix.panoptic.fragment.ProductListFragment;

import de.greenrobot.event.EventBus;

import trikita.log.Log;

public class StoreActivity extends Activity {

    private static final String tag = "StoreActivity";

    private static final String PRODUCT_LIST_TAG = "product_list";

    private ProgressBar mProgressBar;
    /**
     * Created during construction on the main thread, so posted tasks run on the main looper.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_store);
        // Plain registration, so only ProductsUpdated events posted after this point are received.
        EventBus.getDefault().register(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        // Skipped on recreation because the fragment manager restores the tagged list fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.l_fragment_container
                            , ProductListFragment.newInstance()
                            , PRODUCT_LIST_TAG)
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(tag, "onResume()");

        // Shown again on every resume; it stays visible until the next ProductsUpdated event.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(tag, "onOptionsItemSelected()");

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Home still falls through to super after finish(), so the result comes from the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(E.ProductsUpdated e) {
        Log.d(tag, "ProductsUpdated event received");

        // Posting defers the hide to a later pass of the main loop rather than running it inside
        // event delivery.
        mHandler.post(() -> mProgressBar.setVisibility(View.GONE));
    }
}
