package com.torrenix.panoptic;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, what the Android system would do: one Google account with an auth token on
 * the device (the sign-in stand-in), and the app's real services, created on their first start
 * or bind, whose binders are handed to the app's bindService calls.
 */
public class HostApp extends App {

	public static final String ACCOUNT = "user@example.com";
	public static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	private final Map<String, Service> mServices = new HashMap<>();

	@Override
	public void onCreate() {
		// A new process: the app's singletons from an earlier test in this JVM are gone.
		for (Object[] f : new Object[][] {{de.greenrobot.event.EventBus.class, "defaultInstance"},
				{com.torrenix.panoptic.api.DownloadManager.class, "sInstance"},
				{com.torrenix.panoptic.content.NotificationUtils.class, "mInstance"},
				{com.torrenix.panoptic.fragment.ProductListFragment.class, "mInstance"},
				{com.torrenix.panoptic.fragment.DriverListFragment.class, "mInstance"},
				{BinderActivity.class, "mService"}, {BinderActivity.class, "mConnection"}}) {
			org.robolectric.util.ReflectionHelpers.setStaticField((Class<?>) f[0], (String) f[1], null);
		}
		org.robolectric.util.ReflectionHelpers.setStaticField(BinderActivity.class, "mBindingRef", 0);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		android.provider.Settings.Secure.putString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f2a9c81d04e7b36");
		Account account = new Account(ACCOUNT, "com.google");
		shadowOf(AccountManager.get(this)).addAccount(account);
		AccountManager.get(this).setAuthToken(account, TOKEN_TYPE, "token-of-" + ACCOUNT);
		super.onCreate();
	}

	/** The running instance of a service class, created (onCreate) on first use. */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		Service s = mServices.get(cls.getName());
		if (s == null) {
			s = Robolectric.buildService(cls).create().get();
			mServices.put(cls.getName(), s);
			// Binds made on other contexts (an activity's own) get the same binder.
			shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(new Intent(this, cls),
					new ComponentName(this, cls), s.onBind(new Intent(this, cls)));
		}
		return (T) s;
	}

	private Service service(Intent intent) {
		try {
			return service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public ComponentName startService(Intent intent) {
		service(intent).onStartCommand(intent, 0, 1);
		return intent.getComponent();
	}

	@Override
	public boolean bindService(Intent intent, final ServiceConnection conn, int flags) {
		final IBinder binder = service(intent).onBind(intent);
		final ComponentName name = intent.getComponent();
		new Handler(Looper.getMainLooper()).post(() -> conn.onServiceConnected(name, binder));
		return true;
	}

	@Override
	public void unbindService(ServiceConnection conn) {
	}

	/** Starts the activity on top of the app's task, lets the app run, and follows the activities it starts in turn. */
	public static Activity launch(Intent intent) throws Exception {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = intent.getComponent();
		shadowOf((ActivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(ACTIVITY_SERVICE)).setTasks(java.util.List.of(task));
		return follow(Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get(), 3000);
	}

	/** Lets the app run for up to timeoutMs and follows the activity it starts in that time, if any. */
	public static Activity follow(Activity activity, long timeoutMs) throws Exception {
		for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				return launch(next);
			}
		}
		return activity;
	}

	/** Starts the backend stand-in on port 80, waiting while another run still holds the port. */
	public static void startBackend() throws Exception {
		for (int i = 0; ; i++) {
			try {
				com.torrenix.panoptic.backend.BackendServer.start(80);
				return;
			} catch (java.net.BindException e) {
				if (i == 120) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	/** Runs the main looper, with real time passing for the app's other threads, until done holds. */
	public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return true;
	}
}
