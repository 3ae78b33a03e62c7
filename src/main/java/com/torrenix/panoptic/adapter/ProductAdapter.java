/*
 * Shows store products in a list. setItems sets aside entries whose sku ends in ".trial" in mTrial
 * and makes the rest the adapter's rows. Each row shows an icon loaded through IconLoader, the
 * name, the summary, the owned copy count from the inventory manager, a price converted from
 * micro-units, and a demo label when a trial exists for the sku. The constructor asks the API
 * service for products and registers the adapter on the default EventBus, and icon-loaded or
 * driver-add events trigger a redraw.
 */
package com.torrenix.panoptic.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.IconLoader;
import com.torrenix.panoptic.iab.Product;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class ProductAdapter extends ArrayAdapter<Product> {

  private static final String tag = ProductAdapter.class.getSimpleName();
  private LayoutInflater mInflater;
  private Typeface mTypeface;
  private IconLoader mIconLoader;
  private Context mContext;
  private Resources mResouces;
  private List<Product> mTrial = new ArrayList<>();
  private Handler mHandler = new Handler();

  public ProductAdapter(Context context, List<Product> items) {
    // The superclass starts with an empty list, and setItems at the end of the constructor fills
    // it, so trial entries are split off before any row exists.
    super(context, R.layout.lst_product_item, new ArrayList<Product>());
    EventBus.getDefault().register(this);
    App.getApiService().getProducts();
    mIconLoader = new IconLoader();
    mContext = context;
    mResouces = mContext.getResources();
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    setItems(items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parentView) {
    View v = convertView;
    if (v == null) {
      v = mInflater.inflate(R.layout.lst_product_item, parentView, false);
    }

    final ImageView productIcon = ((ImageView) v.findViewById(R.id.img_product_icon));
    final TextView nameTv = (TextView) v.findViewById(R.id.tv_product_name);
    final TextView summaryTv = (TextView) v.findViewById(R.id.tv_product_summary);
    final TextView copyCntTv = (TextView) v.findViewById(R.id.tv_copy_count);
    final TextView priceTv = (TextView) v.findViewById(R.id.tv_price);
    final TextView demoTv = (TextView) v.findViewById(R.id.tv_demo);

    final Product p = getItem(position);
    mIconLoader.loadBitmap(p.sku, productIcon, false);
    nameTv.setText(p.name);
    nameTv.setTypeface(mTypeface);
    summaryTv.setText(p.sdescription);
    summaryTv.setTypeface(mTypeface);
    int cnt = App.getInventoryManager().getSkuCount(p.sku);
    // A count of zero shows no_items_text. A count of 3 shows "3 " followed by items_text.
    String text = cnt == 0 ? mResouces.getString(R.string.no_items_text) : (cnt + " " + mResouces.getString(R.string.items_text));
    copyCntTv.setText(text);
    copyCntTv.setTypeface(mTypeface);
    // price is stored in micro-units
    text = p.price == 0 ? mResouces.getString(R.string.free_text) : ("$" + ((p.price * 1.0F) / 1000000.0F));
    priceTv.setText(text);
    priceTv.setTypeface(mTypeface);
    if(hasTrial(p.sku)) {
      demoTv.setVisibility(View.VISIBLE);
      demoTv.setTypeface(mTypeface);
    } else {
      demoTv.setVisibility(View.GONE);
    }

    return v;
  }

  /**
   * Any trial whose sku begins with the given sku counts, so sku "pack.a" matches the trial
   * "pack.a.trial". This is a prefix test, not an exact one.
   */
  public boolean hasTrial(String sku) {
    for(Product p: mTrial) {
      if(p.sku.startsWith(sku)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first trial in mTrial order whose sku begins with the given sku, or null if there
   * is none.
   */
  public Product getTrial(String sku) {
    for(Product p: mTrial) {
      if(p.sku.startsWith(sku)) {
        return p;
      }
    }
    return null;
  }

  public void setItems(List<Product> items) {
    // Both lists are cleared first, so each call replaces the earlier products instead of adding
    // to them.
    clear();
    mTrial.clear();
    for (Product p : items) {
      if(!p.sku.endsWith(".trial")) {
        add(p);
      } else {
        mTrial.add(p);
      }
    }
    notifyDataSetChanged();
  }

  public void onEventMainThread(E.IconLoaded e) {
    Log.d(tag, "IconLoaded event received");
    // Handler() binds to the looper of the thread that built the adapter, so the redraw runs on a
    // later pass of that loop.
    mHandler.post(() -> {
      notifyDataSetChanged();
    });
  }

  /**
   * A driver being added can change the copy counts that rows show, so the whole list is redrawn.
   */
  public void onEventMainThread(E.DriverAdd e) {
    Log.d(tag, "ProductsUpdated event received");
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        notifyDataSetChanged();
      }
    });
  }
}
