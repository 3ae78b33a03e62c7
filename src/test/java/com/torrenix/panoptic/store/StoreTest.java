/*
 * Drives the store screen against the backend: two products listed with icons and prices, the free
 * driver bought and the other product's trial started, each downloaded and installed with
 * notifications, and the paid product refused. It then checks that the list's adapter leaves the
 * event bus when the store stops, and that a store reopened with the backend stopped still shows
 * two rows. The helpers look up installed packages, open a product from a list row, and wait while
 * collecting notification tickers.
 */
package com.torrenix.panoptic.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.BackendCalls;
import com.torrenix.panoptic.BackendRule;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.ModelArgsActivity;
import com.torrenix.panoptic.ProductActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.StoreActivity;
import com.torrenix.panoptic.account.SignInTest;
import com.torrenix.panoptic.backend.BackendServer;
import com.torrenix.panoptic.content.IconLoader;
import com.torrenix.panoptic.content.Package;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Rule
	public final BackendRule backend = new BackendRule();

	/**
	 * Scans the app's installed packages for the id; RemoveTrialTest waits on this too.
	 */
	static boolean installed(String id) {
		for (Package p : App.getInventoryManager().getPackages()) {
			if (p.getPackageId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	private static Activity open(ListView list, int pos) throws Exception {
		// Clicks the row with a fresh view from the adapter, then hands the list's activity to
		// HostApp.follow with a five-second limit and returns what that gives.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
		return HostApp.follow((Activity) list.getContext(), 5000);
	}

	/** Runs until done, noting the tickers of the notifications shown meanwhile. */
	private static boolean runNoting(Set<String> tickers, java.util.function.BooleanSupplier done) throws Exception {
		// On every check, each notification then posted adds its ticker to the set, so a ticker
		// stays recorded even after its notification is replaced; a notification without a ticker
		// adds the string "null".
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return HostApp.runUntil(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				tickers.add(String.valueOf(n.tickerText));
			}
			return done.getAsBoolean();
		}, 60000);
	}

	/** The catalogue with icons and prices; the free driver and the trial installed and running; the paid one unpaid. */
	@Test
	public void storeGetsFreeAndTrialDriversNotThePaidOne() throws Exception {
		SignInTest.signIn("Test phone");
		Activity store = HostApp.launch(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class));
		ListView list = store.findViewById(android.R.id.list);
		// Prices are read only once both icons have loaded; row 0 is the free product and row 1
		// the paid one that also offers a trial.
		assertTrue(HostApp.runUntil(() -> list.getAdapter().getCount() == 2
				&& IconLoader.hasIcon("example.free") && IconLoader.hasIcon("example.pro"), 30000));
		assertEquals("Free", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_price)).getText().toString());
		assertEquals("$1.99", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_price)).getText().toString());

		Set<String> tickers = new HashSet<>();
		Activity product = open(list, 0);
		assertEquals(ProductActivity.class, product.getClass());
		// The backend holds a package download until this latch opens, so the Downloading
		// notification can be seen before the install ends; the latch is released only once that
		// ticker has been seen.
		BackendServer.packageGate = new CountDownLatch(1);
		product.findViewById(R.id.btn_buy).performClick();
		assertTrue(runNoting(tickers, () -> tickers.contains("Downloading \"Example TCP device\"")));
		BackendServer.packageGate.countDown();
		assertTrue(runNoting(tickers, () -> installed("example") && tickers.stream().anyMatch(t -> t.startsWith("Installed"))));

		product = open(list, 1);
		// The demo button starts the trial; the wait ends once the trial is installed and two
		// Installed notifications, one per driver, are posted together.
		product.findViewById(R.id.btn_demo).performClick();
		NotificationManager nm = (NotificationManager) product.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> installedNotes = new ArrayList<>();
		assertTrue(runNoting(tickers, () -> {
			// Cleared on each check so the list holds only what was posted at the latest check,
			// without repeats from earlier ones.
			installedNotes.clear();
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				if (String.valueOf(n.tickerText).startsWith("Installed")) {
					installedNotes.add(n);
				}
			}
			return installed("example.pro_trial") && installedNotes.size() == 2;
		}));
		// each Installed notification opens the settings of its own driver
		for (Notification n : installedNotes) {
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			assertEquals(ModelArgsActivity.class.getName(), tap.getComponent().getClassName());
			// A ticker containing "trial" must carry driverId example.pro_trial:1; any other must
			// carry example:1.
			assertEquals(String.valueOf(n.tickerText).contains("trial") ? "example.pro_trial:1" : "example:1", tap.getStringExtra("driverId"));
		}
		String session = BackendCalls.session();
		assertEquals(2, BackendCalls.call("GET", "/api/" + session + "/inventory", null).getAsJsonArray("packages").size());

		product.findViewById(R.id.btn_buy).performClick();
		// The result is ignored; the false condition only lets the refused purchase play out
		// before the checks.
		HostApp.runUntil(() -> false, 3000);
		// Still two entries: the backend answers a paid, non-trial purchase with 402 and adds
		// nothing.
		assertEquals(2, BackendCalls.call("GET", "/api/" + session + "/inventory", null).getAsJsonArray("packages").size());
		assertTrue(product.findViewById(R.id.btn_buy).isEnabled());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("was not paid"));
		assertFalse(installed("example.pro"));

		// stopped, the store's list leaves the event bus
		Object adapter = list.getAdapter();
		((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers.getField(shadowOf(store), "controller")).pause().stop();
		// The adapter was saved before the stop so the same object is checked afterwards.
		assertFalse(de.greenrobot.event.EventBus.getDefault().isRegistered(adapter));

		// reopened with the backend unreachable, the store shows its cached list with the trial kept aside
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(store);
		// The old store is destroyed and the backend stopped, so the rows of the new store cannot
		// come from the backend.
		BackendServer.stop();
		ListView cached = HostApp.launch(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)).findViewById(android.R.id.list);
		assertEquals(2, cached.getAdapter().getCount());
		// Row 0, the free product, hides its demo label; row 1 shows it.
		assertEquals(View.GONE, cached.getAdapter().getView(0, null, cached).findViewById(R.id.tv_demo).getVisibility());
		assertEquals(View.VISIBLE, cached.getAdapter().getView(1, null, cached).findViewById(R.id.tv_demo).getVisibility());
	}
}
