package com.torrenix.panoptic;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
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
		// A fresh process: its own event bus, external storage mounted.
		org.robolectric.util.ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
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

	/** Starts the activity, lets the app run, and follows the activities it starts in turn. */
	public static Activity launch(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				return launch(next);
			}
		}
		return activity;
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
