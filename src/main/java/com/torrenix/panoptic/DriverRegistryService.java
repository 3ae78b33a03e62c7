package com.torrenix.panoptic;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.gson.Gson;
import com.torrenix.panoptic.content.NotificationUtils;
import com.torrenix.panoptic.driver.DriverRuntime;
import com.torrenix.panoptic.driver.Model;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import trikita.log.Log;

/**
 * Keeps one DriverRuntime per package id and the JSON-encoded arguments per id in the
 * "driver_args" preferences. Every registry change runs on the "driver_service" handler thread
 * under the service's monitor, so changes apply in the order they were posted.
 */
public class DriverRegistryService extends Service {
    private static final String tag = "DriverRegistryService";

    /**
     * Binding is in-process only; clients receive the service instance itself.
     */
    public class LocalBinder extends Binder {
        public DriverRegistryService getService() {
            return DriverRegistryService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private Map<String, DriverRuntime> mDrivers = new HashMap<>();
    private SharedPreferences mDriverArgs;
    private NotificationUtils mNotificationUtils;
    private Handler mHandler;
    /**
     * Set by clearDrivers on the caller's thread and read by tasks already queued, so they stop at
     * their next check. The clearing task sets it back to false, so later tasks run again.
     */
    private volatile boolean logout = false;

    @Override
    public void onCreate() {
        Log.d(tag, "onCreate");

        // register with EventBus
        EventBus.getDefault().register(this);

        //create supporting components
        mDriverArgs = getSharedPreferences("driver_args", MODE_PRIVATE);
        mNotificationUtils = NotificationUtils.getInstance(this);

        HandlerThread t = new HandlerThread("driver_service");
        t.start();

        // EventBus is registered before this handler exists, so an event can arrive while mHandler
        // is still null; addDriver and removeDrivers only log and drop it then.
        mHandler = new Handler(t.getLooper());

        // This only posts the work; the registry fills later on the handler thread.
        initDrivers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(tag, "onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(tag, "onUnbind");
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(tag, "onDestroy");
        EventBus.getDefault().unregister(this);

        // Inside the lambda, this is the service, so stopping takes the same lock as the other
        // tasks and runs after every task queued before it.
        mHandler.post(() -> {
            synchronized (this) {
                stopDrivers();
            }
        });
        // The thread ends once the tasks queued before this have run.
        mHandler.getLooper().quitSafely();
    }

    public void onEvent(E.PackageUpdate e) {
        Log.d(tag, "PackageUpdate event received");

        addDriver(e.pkg);
    }

    public void onEvent(E.PackageRemove e) {
        Log.d(tag, "PackageRemove event received");

        removeDrivers(e.ids);
    }

    public void onEvent(E.LogoutRequested e) {
        Log.d(tag, "LogoutRequested event received");

        clearDrivers();
    }

    // INITIALIZE DRIVERS FROM PREINSTALLED PACKAGES

    private void initDrivers() {
        Log.d(tag, "initDrivers");

        // add all drivers from installed packages and then start those running
        // step one: clear current registry and add all drivers
        mHandler.post(() -> {
            synchronized (DriverRegistryService.this) {
                // reset driver registry
                mDrivers.clear();

                // retrieve packages from app's inventory
                Collection<com.torrenix.panoptic.content.Package> packages = App.getInventoryManager().getPackages();

                // If logout is requested mid-loop, the task returns without starting drivers or
                // posting DriversUpdated.
                for( com.torrenix.panoptic.content.Package pkg : packages ) {
                    // if when adding driver called logout, stop adding
                    if( logout )
                        return;

                    Log.d(tag, "adding driver " + pkg.getId());
                    DriverRuntime driver = new DriverRuntime(DriverRegistryService.this, pkg);
                    mDrivers.put(pkg.getId(), driver);

                    // notify interested listeners
                    EventBus.getDefault().post(new E.DriverAdd(pkg.getId()));
                }

                // step two: start running drivers
                startDrivers();

                // notify interested listeners
                EventBus.getDefault().post(new E.DriversUpdated());
            }
        });
    }

    private void startDrivers() {
        Log.d(tag, "startDrivers");

        // Only drivers with stored arguments are initialized; the rest stay registered but idle
        // until setDriverArgs.
        for (DriverRuntime d : mDrivers.values()) {
            // check if driver has arguments assigned to it (and can start running)
            if (mDriverArgs.contains(d.getPackage().getId())) {
                Log.d(tag, "starting driver " + d.getPackage().getId());

                Gson g = new Gson();

                // The stored value is a JSON array; Gson gives untyped numbers as Double, e.g.
                // ["room",3] becomes {"room", 3.0}.
                d.init(g.fromJson(mDriverArgs.getString(d.getPackage().getId(), null), Object[].class));

                // add driver and models to Api Registry
                App.getDriverRegistry().setDriver(d);

                // notify interested listeners
                EventBus.getDefault().post(new E.DriverInit(d.getPackage().getId()));
            } else {
                Log.d(tag, "driver " + d.getPackage().getId() + " has no args");
            }
        }
    }



    // ADD AND REMOVE DRIVER FROM DYNAMIC INVENTORY

    private void addDriver(com.torrenix.panoptic.content.Package pkg) {
        Log.d(tag, "addDriver " + pkg.getId());

        if( mHandler == null ) {
            Log.d(tag, "driver service handler is not ready yet");
        } else {
            mHandler.post(() -> {
                synchronized (DriverRegistryService.this) {
                    Log.d(tag, "adding new or updated driver " + pkg.getId());

                    // remove existing driver and add new one
                    DriverRuntime d = new DriverRuntime(DriverRegistryService.this, pkg);

                    // The old runtime exits before the new one takes its id, so two runtimes for
                    // one package do not run together.
                    if (mDrivers.containsKey(d.getPackage().getId())) {
                        Log.d(tag, "stop existing driver " + d.getPackage().getId());
                        mDrivers.get(d.getPackage().getId()).exit();
                        mDrivers.remove(d.getPackage().getId());
                    }

                    mDrivers.put(d.getPackage().getId(), d);

                    // notify interested listeners
                    EventBus.getDefault().post(new E.DriverAdd(d.getPackage().getId()));

                    if (mDriverArgs.contains(d.getPackage().getId())) {
                        // check driver is the right version to run these arguments
                        Log.d(tag, "use existing driver configuration data for added driver " + d.getPackage().getId());
                        Gson g = new Gson();
                        Object[] args = g.fromJson(mDriverArgs.getString(d.getPackage().getId(), null), Object[].class);

                        // The argument count must match the new version. On mismatch the new
                        // driver stays registered but uninitialized, and DriversUpdated is not
                        // posted.
                        if( args.length != d.getArgs().size() ) {
                            Log.d(tag, "args number of old and new driver versions mismatched!");
                            return;
                        }

                        // Stored values are pushed into the driver's argument models by position
                        // before init, so position i must mean the same argument in both versions.
                        for( int i=0; i < d.getArgs().size(); i++ ) {
                            d.getArgs().get(i).set(args[i], null);
                        }

                        d.init(args);

                        // add driver and models to Api Registry
                        App.getDriverRegistry().setDriver(d);

                        // notify interested listeners
                        EventBus.getDefault().post(new E.DriverInit(d.getPackage().getId()));
                    }

                    // notify interested listeners
                    EventBus.getDefault().post(new E.DriversUpdated());
                }
            });
        }
    }

    private void removeDrivers( final List<String> packageIds ) {
        Log.d(tag, "removeDrivers");

        if( mHandler == null ) {
            Log.d(tag, "driver service handler is not ready yet");
        } else {
            mHandler.post(() -> {
                synchronized (DriverRegistryService.this) {
                    // Runtimes exit before their arguments are erased. Ids not in the registry are
                    // skipped.
                    for( String packageId : packageIds ) {
                        // if when removing driver called logout, stop removing
                        if( logout )
                            return;

                        if( mDrivers.containsKey(packageId) ) {
                            Log.d(tag, "removing driver " + packageId);

                            // exit the driver
                            mDrivers.get(packageId).exit();
                            mDrivers.remove(packageId);
                        }
                    }

                    // also remove instances of each driver args.
                    // edits are applied only if logout is not requested
                    // in the middle of removing stored driver arguments
                    SharedPreferences.Editor e = mDriverArgs.edit();

                    // A logout here returns before apply, so none of the queued removals are
                    // written, while drivers exited in the first pass stay removed.
                    for (String packageId : packageIds) {
                        // if when removing driver called logout, stop removing
                        if( logout )
                            return;

                        if (mDriverArgs.contains(packageId)) {
                            Log.d(tag, "clearing configuration data for removed driver " + packageId);
                            e.remove(packageId);
                        }
                    }

                    // apply writes to disk asynchronously; the in-memory preferences change at
                    // once.
                    e.apply();

                    // notify all subscribed observers on changes
                    EventBus.getDefault().post(new E.DriversUpdated());
                }
            });
        }
    }



    // PUBLIC INTERFACE TO DRIVER RUNTIME

    public void clearDrivers() {
        Log.d(tag, "clearDrivers");

        // Set before posting so that init, add or remove tasks queued earlier abandon their loops.
        logout = true;

        mHandler.post(() -> {
            synchronized (DriverRegistryService.this) {
                stopDrivers();

                // remove driver args during logout
                mDriverArgs.edit().clear().apply();

                // remove them from driver registry
                mDrivers.clear();
                logout = false;
            }
        });
    }

    /**
     * Pausing happens later on the handler thread, in order with the other registry tasks.
     */
    public synchronized void pauseDrivers() {
        mHandler.post(() -> {
            for (DriverRuntime d : mDrivers.values()) {
                Log.d(tag, "pausing driver " + d.getPackage().getId());
                d.pause();
            }
        });
    }

    public synchronized void resumeDrivers() {
        mHandler.post(() -> {
            for (DriverRuntime d : mDrivers.values()) {
                Log.d(tag, "resuming driver " + d.getPackage().getId());
                d.resume();
            }
        });
    }

    private void stopDrivers() {
        for (DriverRuntime d : mDrivers.values()) {
            Log.d(tag, "stopping driver " + d.getPackage().getId());
            d.exit();
        }
    }



    // PUBLIC INTERFACE TO DRIVERS COLLECTION

    public void setDriverArgs(final String packageId, final Object[] args) {
        mHandler.post(() -> {
            synchronized (DriverRegistryService.this) {
                // clear driver setting notifications
                // as we have provided required arguments
                mNotificationUtils.cancelNotification(packageId);

                // convert user driver arguments to Json string and save to settings
                Gson g = new Gson();
                Log.d(tag, "new driver settings " + g.toJson(args));
                // Arguments are saved before the restart, so the next initDrivers starts this
                // driver with them.
                mDriverArgs.edit().putString(packageId, g.toJson(args)).apply();

                // check is there running driver with the same id
                // stop and recreate it
                DriverRuntime d = mDrivers.get(packageId);
                // A package not registered yet starts with the saved arguments when it is added.
                if (d == null) {
                    return;
                }

                // A running runtime is replaced by a fresh one for the same package rather than
                // initialized a second time.
                if (d.isRunning()) {
                    Log.d(tag, "driver " + packageId + " is running. Stop it");
                    d.exit();

                    d = new DriverRuntime(DriverRegistryService.this, d.getPackage());
                    mDrivers.put(packageId, d);
                }

                // start driver
                d.init(args);

                // add driver and models to registry
                App.getDriverRegistry().setDriver(d);

                // notify interested listeners
                EventBus.getDefault().post(new E.DriverInit(packageId));
                EventBus.getDefault().post(new E.DriversUpdated());
            }
        });
    }

    /**
     * Returns the raw JSON array string, or null when the driver has no stored arguments.
     */
    public synchronized String getDriverArgs( final String packageId ) {
        return mDriverArgs.getString(packageId, null);
    }

    public synchronized boolean isDriverConfigured( final String packageId ) {
        Log.d(tag, "isDriverConfigured " + packageId);
        return mDriverArgs.contains(packageId);
    }

    /**
     * Categories come in first-seen order without duplicates; a null category counts as the
     * default category string.
     */
    public synchronized List<String> getDriverCategories() {
        List<String> categories = new ArrayList<>();

        for (DriverRuntime driver : mDrivers.values()) {
            String newCategory = driver.getPackage().getCategory();
            if (newCategory == null) {
                newCategory = getString(R.string.default_driver_category);
            }

            if (!categories.contains(newCategory)) {
                categories.add(newCategory);
            }
        }

        return categories;
    }

    /**
     * An unknown id yields an empty list; order and defaulting match getDriverCategories.
     */
    public synchronized List<String> getDriverModelCategories( final String id ) {
        DriverRuntime d = mDrivers.get(id);

        List<String> categories = new ArrayList<>();

        if( d != null ) {
            for (Model m : d.getModels()) {
                String newCategory = m.getCategory();
                if (newCategory == null) {
                    newCategory = getString(R.string.default_model_category);
                }

                boolean exists = false;
                for (String c : categories) {
                    if (c.equals(newCategory)) {
                        exists = true;
                        break;
                    }
                }

                if (!exists) {
                    categories.add(newCategory);
                }
            }
        }

        return categories;
    }

    public synchronized com.torrenix.panoptic.content.Package getPackage( final String id ) {
        return mDrivers.get(id).getPackage();
    }

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    public synchronized List<DriverRuntime> getDrivers() {
        List<DriverRuntime> list = new ArrayList<>();
        list.addAll(mDrivers.values());

        return list;
    }

    public synchronized DriverRuntime getDriver( final String id ) {
        return mDrivers.get(id);
    }
}
