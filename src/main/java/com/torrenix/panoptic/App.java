/*
 * Sets up the application process once at startup. It creates the content, package, icon, key and
 * temporary download directories, builds the app-wide managers, starts and binds the API service,
 * and binds the store callback service. The single instance is kept in a static field so the
 * static getters can hand out managers and directory paths from anywhere, and each of them needs
 * onCreate to have run first. The two service references arrive later through the
 * ServiceConnection callbacks and are null until then and after a disconnect. The screen density
 * helper turns display metrics into the bucket name used to build icon URLs.
 */
package com.torrenix.panoptic;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torrenix.panoptic.api.ApiService;
import com.torrenix.panoptic.content.DriverRegistry;
import com.torrenix.panoptic.content.PackageManager;
import com.torrenix.panoptic.content.PanelManager;
import com.torrenix.panoptic.encryption.EncryptionManager;
import com.torrenix.panoptic.iab.StoreCallbackHandler;
import com.torrenix.panoptic.purchase.PurchaseStorage;

import de.greenrobot.event.EventBus;

import java.io.File;

import trikita.log.Log;

public class App extends Application {

	private static final String tag = "App";

	private static final String KEY_DIR_NAME = "app_data";
	private static final String PACKAGE_DIR_NAME = "packages";
	private static final String PACKAGE_ICON_DIR_NAME = "package_icons";
    /**
     * Set at the start of onCreate and null before that, so any static getter below throws a
     * NullPointerException if called earlier.
     */
    private static App mAppInstance = null; 
    
    // Directory names for different screen densities:
    private static final String LDPI = "ldpi"; // 120
    private static final String MDPI = "mdpi"; // 160
    private static final String HDPI = "hdpi"; // 240
    private static final String XHDPI = "xhdpi"; // 320
    private static final String XXHDPI = "xxhdpi";

    // Screen sizes:
    private static final String SMALL_SIZE = "small";
    private static final String NORMAL_SIZE = "medium";
    private static final String LARGE_SIZE = "large";
    private static final String XLARGE_SIZE = "xlarge";

    // DPI boundaries used in screen density detection:
    private static final float LDPI_DENSITY = 0.99F;
    private static final float MDPI_DENSITY = 1.49F;
    private static final float HDPI_DENSITY = 1.99F;
    private static final float XHDPI_DENSITY = 2.99F;

    /**
     * Base directories: internal and external both end in /content, and the getters add the
     * packages, package_icons and app_data subdirectories on top.
     */
    private String mInternalDirPath, mExternalDirPath, mTempDirPath;
    private DriverRegistry mDriverRegistry;
    private ApiService mApiService;
    private StoreCallbackHandler mStoreCallbackHandler;
    private PackageManager mPackageManager;
    private PanelManager mPanelManager;
    private PurchaseStorage mPurchaseStorage;
    private FontManager mFontManager;
    private WidgetIconManager mIconManager;
    private EncryptionManager mEncryptionManager;
    
	@Override
	public void onCreate() {
		Log.usePrinter(Log.ANDROID, true);
		Log.usePrinter(Log.SYSTEM, false);
	    Log.useFormat(false);
	   
	    Log.usePrinter(Log.ANDROID, false);
	    Log.usePrinter(Log.SYSTEM, false);
	    
		Log.d(tag, "onCreate");

	    // Set before any manager is built, so the managers created below can already reach the
	    // static getters.
	    mAppInstance = this;
	    
	    mTempDirPath = getExternalFilesDir(null).getAbsolutePath() + "/downloads_tmp";

		mExternalDirPath = getExternalFilesDir(null).getAbsolutePath() + "/content";
	    mInternalDirPath = getFilesDir().getAbsolutePath() + "/content";
	    
	    File tempDir = new File(mTempDirPath);
	    // mkdirs creates any missing parents and returns false when the directory already exists,
	    // so this runs on every start without effect on existing folders; the result is not
	    // checked.
	    tempDir.mkdirs();
	    
	    File externalPackageDir = new File(mExternalDirPath + File.separator + PACKAGE_DIR_NAME);
	    externalPackageDir.mkdirs();
	    
	    File internalPackageDir = new File(mInternalDirPath + File.separator + PACKAGE_DIR_NAME);
	    internalPackageDir.mkdirs();
	    
	    File packageIconDir = new File(mExternalDirPath + File.separator + PACKAGE_ICON_DIR_NAME);
	    packageIconDir.mkdirs();

	    File keyDir = new File(mInternalDirPath + File.separator + KEY_DIR_NAME);
	    keyDir.mkdirs();
	    
		mEncryptionManager = new EncryptionManager();
		
	    // Create managers
	    mPackageManager = new PackageManager(this);
	    
	    mPanelManager = new PanelManager(this);
	    
	    mFontManager = new FontManager(this);

	    mIconManager = new WidgetIconManager(this);
	    
	    mDriverRegistry = new DriverRegistry(this);

	    mPurchaseStorage = new PurchaseStorage(this);
	    
	    super.onCreate();
	    
	    // Keep the API service going
	    Intent intent = new Intent(this, ApiService.class);
	    // Starting the service as well as binding it keeps it running independently of the binding
	    // below, so an unbind alone does not stop it.
	    startService(intent);
	    
	    {
	        Intent sintent = new Intent(this, com.torrenix.panoptic.iab.StoreCallbackHandler.class);
	        // Binding is asynchronous: mStoreCallbackHandler stays null until
	        // mStoreConnection.onServiceConnected runs, so getStoreHandler can return null early
	        // in startup.
	        bindService(sintent, mStoreConnection, Context.BIND_AUTO_CREATE);
	    }

	    {
	        Intent aintent = new Intent(this, ApiService.class);
	        bindService(aintent, mApiConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	}

	
	private static App getInstance() {
		return mAppInstance;
	}
	
	
	public static EncryptionManager getEncryptionManager() {
		return getInstance().mEncryptionManager;
	}
	
	
	public static StoreCallbackHandler getStoreHandler() {
		return getInstance().mStoreCallbackHandler;
	}


	public static ApiService getApiService() {
		return getInstance().mApiService;
	}


	/**
	 * Example: an internal files dir F gives F/content/app_data, the same directory created in
	 * onCreate.
	 */
	public static String getKeyDirPath() {
		return getInstance().mInternalDirPath + File.separator + KEY_DIR_NAME;
	}
	
	
	public static String getInternalDirPath() {
		// Returns the packages folder under internal storage, not the bare content root.
		return getInstance().mInternalDirPath + File.separator + PACKAGE_DIR_NAME;
	}


	public static String getTempDirPath() {
		return getInstance().mTempDirPath;
	}

	
	public static String getTargetDirPath() {
		return getInstance().mExternalDirPath + File.separator + PACKAGE_DIR_NAME;
	}
	
	
	public static String getPackageIconDirPath() {
		return getInstance().mExternalDirPath + File.separator + PACKAGE_ICON_DIR_NAME;
	}
	
	
	public static PackageManager getInventoryManager() {
		return getInstance().mPackageManager;
	}

	
	public static PanelManager getPanelManager() {
		return getInstance().mPanelManager;
	}

	
	public static FontManager getFontManager() {
		return getInstance().mFontManager;
	}

	
	public static WidgetIconManager getIconManager() {
		return getInstance().mIconManager;
	}
	
	
	public static DriverRegistry getDriverRegistry() {
		return getInstance().mDriverRegistry;
	}

	
	public static PurchaseStorage getPurchaseStorage() {
		return getInstance().mPurchaseStorage;
	}
	
	
	/**
	 * baseUrl is appended to as it stands, so it needs a trailing slash. For base B/ on a device
	 * with density 1.5 the result is B/icon/xlarge/hdpi/icon.png. The size segment is always
	 * xlarge, whatever the real screen size.
	 */
	public static String formatIconUrl(Context context, String baseUrl) {
        StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("icon/");
        sb.append(XLARGE_SIZE).append("/");
        sb.append(App.getScreenDensity(context)).append("/icon.png");
        return sb.toString();
	}


    private String getScreenSize() {
        String screenSize;
        // Masking keeps only the size bits of screenLayout. Normal and any unrecognised value both
        // map to "medium".
        int screenLayout = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        Log.d(tag, "screenSize: " + screenLayout);
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = SMALL_SIZE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = XLARGE_SIZE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = LARGE_SIZE;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = NORMAL_SIZE;
                break;
            default:
                screenSize = NORMAL_SIZE;
                break;
        }
        return screenSize;
    }


    public static String getScreenDensity(Context context) {
        String screenDensity;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        Log.d(tag, "density: " + metrics.density);
        // Trace: density 0.75 gives ldpi, 1.0 gives mdpi, 1.5 gives hdpi and 2.0 gives xhdpi.
        // Anything above 2.99, such as 3.0, falls to the else branch and also gives xhdpi.
        if (metrics.density <= LDPI_DENSITY) {
            screenDensity = LDPI;
        } else if (metrics.density <= MDPI_DENSITY) {
            screenDensity = MDPI;
        } else if (metrics.density <= HDPI_DENSITY) {
            screenDensity = HDPI;
        } else if (metrics.density <= XHDPI_DENSITY) {
            screenDensity = XHDPI;
        } else {
            screenDensity = XHDPI;
        }

        return screenDensity;
    }


    private final ServiceConnection mStoreConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	Log.d(tag, "StoreService: onServiceConnected");
          mStoreCallbackHandler = ((StoreCallbackHandler.LocalBinder)service).getService();
          // init runs only once the binder has been received, each time the connection is
          // established.
          mStoreCallbackHandler.init();
        }

        public void onServiceDisconnected(ComponentName className) {
        	Log.d(tag, "onServiceDisconnected");
        	// Cleared on disconnect so getStoreHandler returns null rather than the disconnected
        	// service.
        	mStoreCallbackHandler = null;
        }
    };

    
    private final ServiceConnection mApiConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	Log.d(tag, "ApiService: onServiceConnected");
        	mApiService = ((ApiService.LocalBinder)service).getService();
	        // Posted sticky so a subscriber that registers after the connection still receives the
	        // ready event.
	        EventBus.getDefault().postSticky(new E.ApiServiceReady());
        }

        public void onServiceDisconnected(ComponentName className) {
        	Log.d(tag, "onServiceDisconnected");
        	mApiService = null;
        }
    };
    

}
