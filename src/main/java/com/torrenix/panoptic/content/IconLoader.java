package com.torrenix.panoptic.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.R;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import trikita.log.Log;

/*
 * Driver icon loader with caching strategies
 * */
public class IconLoader {

   private static final String tag = "IconLoader";

   private LruCache< String, Bitmap > mMemoryCache;
   private String mIconDir = App.getPackageIconDirPath() + File.separator;

   /**
    * Capacity is in KiB: one eighth of the heap limit. For example, a 64 MiB heap gives 65536 KiB,
    * so the cache holds 8192 KiB.
    */
   public IconLoader() {
      final int maxMemory = (int) ( Runtime.getRuntime().maxMemory() / 1024 );
      final int cacheSize = maxMemory / 8;

      mMemoryCache = new LruCache< String, Bitmap >( cacheSize ) {
         @Override
         protected int sizeOf( String key, Bitmap bitmap ) {
            // Size is in KiB to match the capacity unit. A 96x96 ARGB_8888 icon counts
            // 96*4*96/1024 = 36.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
         }
      };
   }

   /* Load icon bitmap of the package to the view. */
   public void loadBitmap( String skuId, ImageView imageView, boolean defaultIcon ) {

      // Only a memory hit sets the bitmap right away. Otherwise a PNG already on disk is decoded
      // on a worker. Nothing loads when the file is missing or storage is unmounted.
      Bitmap bitmap = getBitmapFromMemoryCache( skuId );
      if ( bitmap != null ) {
         // bitmap found in cache
         imageView.setImageBitmap( bitmap );
      } else {
         // set a global default icon
         if ( defaultIcon ) {
            imageView.setImageResource( R.drawable.ic_menu_done );
         }
         String state = Environment.getExternalStorageState();
         if ( !Environment.MEDIA_MOUNTED.equals( state ) ) {
            Log.d( tag, "Sdcard is unmounted!" );
         } else {
            // Icons are named <skuId>.png. BitmapWorkerTask recovers the sku from this name.
            String filePath = mIconDir + skuId + ".png";
            File f = new File( filePath );
            if ( f.exists() ) { // load the icon png previously downloaded from server
               BitmapWorkerTask task = new BitmapWorkerTask( imageView );
               task.execute( filePath );
            }
         }

      }
   }

   /**
    * skus and urls are parallel lists: the URL for skus[i] is urls[i], so urls must be at least as
    * long. Downloads run on one background thread, and IconLoaded is posted after each attempt,
    * including a failed one.
    */
   public static void loadBitmaps( String iconDir, List< String > skus, List< String > urls ) {
      new Thread() {
         @Override
         public void run() {
            int i = 0;
            for ( String sku : skus ) {
               String filePath = iconDir + File.separator + sku + ".png";
               File f = new File( filePath );
               if ( f.exists() == false ) {
                  Log.d( tag, "start downloading " + filePath );
                  downloadPackageIcon( iconDir, sku, urls.get( i ) );
                  EventBus.getDefault().post( new E.IconLoaded() );
               }
               i++;
            }
         };
      }.start();
   }

   /**
    * Deletes only the files directly inside the icon dir. Does nothing when the dir is missing or
    * cannot be listed.
    */
   public static void clearCache() {
      File iconDir = new File( App.getPackageIconDirPath() );
      File[] files = iconDir.listFiles();
      if ( files == null ) {
         return;
      }
      for ( File file : files ) {
         file.delete();
      }
   }

   public static boolean hasIcon( String skuId ) {
      String filePath = App.getPackageIconDirPath() + File.separator + skuId + ".png";
      File f = new File( filePath );
      return f.exists();
   }

   /**
    * Writes to "<sku>-tmp.png" and then renames it to "<sku>.png", so the final name appears only
    * once the download is complete. Returns null when url is null or an IOException occurs.
    */
   public static Bitmap downloadPackageIcon( String iconDir, String skuId, String url ) {
      URL u;
      HttpURLConnection c = null;
      if ( url == null ) {
         return null;
      }
      try {
         u = new URL( url );
         Log.d( tag, "download driver icon " + url );
         c = (HttpURLConnection) u.openConnection();
         File f = new File( iconDir + File.separator + skuId + "-tmp.png" );
         try ( InputStream is = new BufferedInputStream( c.getInputStream() ); FileOutputStream os = new FileOutputStream( f ) ) {
            byte buff[] = new byte[ 1024 * 64 ];
            int size = 0;
            for ( int len = is.read( buff ); len != -1; len = is.read( buff ) ) {
               os.write( buff, 0, len );
               size += len;
            }
         }
         File icon = new File( iconDir + File.separator + skuId + ".png" );
         // The result of renameTo is ignored; success is judged by whether the final file exists.
         f.renameTo( icon );
         // check if the tmp icon renamed by file successfully
         if ( icon.exists() ) {
            Log.d( tag, "driver icon is saved to " + icon.getPath() );
            // clear temp png
            f.delete();
         } else {
            Log.d( tag, "failed to save icon to " + icon.getPath() );
         }
         return BitmapFactory.decodeFile( icon.getPath() );
      } catch ( IOException e ) {
         Log.d( tag, "Failed to download driver icon " + url );
      } finally {
         if ( c != null )
            c.disconnect();
      }
      return null;
   }

   private void addBitmapToMemoryCache( String key, Bitmap bitmap ) {
      // The first bitmap cached under a key is kept; later puts for the same sku are ignored, and a
      // file that did not decode caches nothing.
      if ( bitmap != null && getBitmapFromMemoryCache( key ) == null ) {
         mMemoryCache.put( key, bitmap );
      }
   }

   private Bitmap getBitmapFromMemoryCache( String key ) {
      return mMemoryCache.get( key );
   }

   private Bitmap getBitmapFromFile( String file, int reqWidth, int reqHeight ) {
      // first decode with inJustDecodeBounds = true to check dimensions
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile( file, options );

      // calculate inSampleSize
      options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

      // decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeFile( file, options );
   }

   private int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight ) {
      // Raw height and width of image
      final int height = options.outHeight;
      final int width = options.outWidth;
      int inSampleSize = 1;

      // Example: a 400x300 image requested at 100x100 gives a width ratio of 4 and a height ratio
      // of 3, so the sample size is 3.
      if ( height > reqHeight || width > reqWidth ) {
         // Calculate ratios of height and width to requested height and width
         final int heightRatio = Math.round( (float) height / (float) reqHeight );
         final int widthRatio = Math.round( (float) width / (float) reqWidth );

         // Choose the smallest ratio as inSampleSize value, this will guarantee
         // a final image with both dimensions larger than or equal to the
         // requested height and width.
         inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
      }

      return inSampleSize;
   }

   private class BitmapWorkerTask extends AsyncTask< String, Void, Bitmap > {

      private ImageView mImageView;

      public BitmapWorkerTask( ImageView view ) {
         mImageView = view;
      }

      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Bitmap doInBackground( String... params ) {
         final Bitmap bitmap = BitmapFactory.decodeFile( params[0], null );
         Log.d( tag, "load to bitmap icon file " + params[0] );
         // extract driver SKU id from file path
         final String skuId = params[0].substring( params[0].lastIndexOf( "/" ) + 1, params[0].length() - 4 );
         Log.d( tag, "add to cache icon for driver " + skuId + " bitmap " + bitmap );
         // add bitmap of the driver to the cache
         addBitmapToMemoryCache( skuId, bitmap );
         return bitmap;
      }

      @Override
      protected void onPostExecute( Bitmap bitmap ) {
         // When decoding fails, the default icon, if one was set, stays in place.
         if ( bitmap != null ) {
            mImageView.setImageBitmap( bitmap );
         }
      }
   }

}
