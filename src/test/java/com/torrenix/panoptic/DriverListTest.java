/*
 * Drives MainActivity under Robolectric to show that side-loaded driver packages appear in the
 * Drivers list. A tap on an unconfigured package opens its settings, and the saved settings start
 * it and connect it to a local TCP socket. A second test feeds the inventory manager a zip without
 * a manifest, unmounted storage, inventories with and without packages, and a late download event,
 * and checks that registration and sync keep going. Much of the work happens asynchronously, so
 * most checks poll a condition through HostApp.runUntil instead of sleeping for a fixed time.
 */
package com.torrenix.panoptic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrenix.panoptic.api.DownloadManager;
import com.torrenix.panoptic.driver.DriverRuntime;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs 14, 17 and 19: a side-loaded package is listed under Drivers; its saved settings start it; registration and sync. */
@RunWith(RobolectricTestRunner.class)
public class DriverListTest {

	@Test
	public void sideLoadedPackageIsListedAndItsSettingsStartIt() throws Exception {
		TestDrivers.install("example", TestDrivers.example());
		TestDrivers.install("plain", TestDrivers.zip("plain", "main.lua", ""));
		Activity main = HostApp.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		ExpandableListView drawer = main.findViewById(R.id.drawer_menu);
		// Clicking the drawer item at position 1 shows the drivers list, which fills in
		// asynchronously; the next line waits until the example package has a row.
		drawer.performItemClick(null, 1, drawer.getItemIdAtPosition(1));
		HostApp.runUntil(() -> list(main) != null && position(list(main)) >= 0, 15000);
		ListView list = list(main);
		int row = position(list);
		assertEquals("Example TCP device: 1", ((TextView) list.getAdapter().getView(row, null, list)
				.findViewById(R.id.tv_driver_name)).getText().toString());

		// Not configured yet: a tap opens its settings, whose result goes back to MainActivity.
		shadowOf(list).performItemClick(row);
		// The tap starts ModelArgsActivity for a result. The test captures that intent, builds the
		// activity itself from it, and later passes the result back to MainActivity by hand.
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ModelArgsActivity.class.getName(), settings.getComponent().getClassName());
		Activity args = Robolectric.buildActivity(ModelArgsActivity.class, settings).setup().get();
		// The settings form adds its rows asynchronously, so its container is polled until it has
		// at least one child.
		HostApp.runUntil(() -> ((android.view.ViewGroup) args.findViewById(R.id.l_container)).getChildCount() > 0, 15000);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			android.view.ViewGroup container = args.findViewById(R.id.l_container);
			((EditText) ((android.view.ViewGroup) container.getChildAt(0)).getChildAt(1)).setText("127.0.0.1");
			// Row 0 holds the host field and row 2 the port slider, each with its input as the
			// row's second child.
			SeekBar port = (SeekBar) ((android.view.ViewGroup) container.getChildAt(2)).getChildAt(1);
			// the range starts at 1, so the port is one past the progress
			port.setProgress(server.getLocalPort() - 1);
			// The change listener is called by hand with the same progress and fromUser set to
			// true, so the form records the value as if the user had moved the slider.
			shadowOf(port).getOnSeekBarChangeListener().onProgressChanged(port, server.getLocalPort() - 1, true);
			args.findViewById(R.id.btn_done).performClick();
			// The result code and intent from ModelArgsActivity go back to MainActivity; the
			// connection accepted below shows that this saves the settings and starts the driver.
			shadowOf(main).receiveResult(settings, shadowOf(args).getResultCode(), shadowOf(args).getResultIntent());

			server.setSoTimeout(10000);
			Socket device = server.accept();
			// A condition that is never true makes runUntil simply run for 500 ms before the
			// socket is read.
			HostApp.runUntil(() -> false, 500);
			BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream()));
			// The example driver sends HELLO once connected and keeps the line it reads back in
			// its 'reply' model, which the next check polls.
			assertEquals("HELLO", in.readLine());
			device.getOutputStream().write("ready\n".getBytes());
			assertTrue(HostApp.runUntil(() -> "ready".equals(TestDrivers.service().getDriver(TestDrivers.EXAMPLE)
					.getModel("reply").get(null)), 15000));
			assertEquals("Ping", App.getDriverRegistry().getModelName(TestDrivers.EXAMPLE, "ping"));
			assertTrue(TestDrivers.service().isDriverConfigured(TestDrivers.EXAMPLE));
			device.close();
		}

		// settings saved for a package not added yet start it once it is
		TestDrivers.service().setDriverArgs("later:1", new Object[0]);
		// The settings were saved before the package existed; installing it afterwards is enough
		// to start it.
		DriverRuntime later = TestDrivers.install("later", TestDrivers.zip("later", "main.lua", ""));
		assertTrue(HostApp.runUntil(later::isRunning, 15000));

		// recreated with a search typed, the list is restored
		((android.widget.SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.om_search).getActionView()).setQuery("Exa", false);
		// The activity controller is read reflectively from Robolectric's shadow so the activity
		// can be recreated with the typed query still in place.
		org.robolectric.android.controller.ActivityController<?> c = org.robolectric.util.ReflectionHelpers.getField(shadowOf(main), "controller");
		c.recreate();
		// After recreate, c.get() returns the new activity instance; its list shows rows again
		// only if the search state came back.
		assertTrue(HostApp.runUntil(() -> list((Activity) c.get()) != null && list((Activity) c.get()).getCount() > 0, 15000));

		// a package without a category is listed under the default one
		main.getActionBar().setSelectedNavigationItem(TestDrivers.service().getDriverCategories().indexOf(main.getString(R.string.default_driver_category)) + 1);
		// The navigation item for the default category sits one past that category's index in
		// getDriverCategories; the check requires that only plain:1 is listed there.
		assertTrue(HostApp.runUntil(() -> list.getCount() == 1 && ((DriverRuntime) list.getItemAtPosition(0)).getPackage().getId().equals("plain:1"), 15000));
	}

	/**
	 * Asks the inventory manager to register and waits up to 15 s for the sticky
	 * InventoryRegistered event. Removing that event afterwards keeps the next call from seeing
	 * this one's leftover event.
	 */
	private static boolean registers() throws InterruptedException {
		App.getInventoryManager().register();
		boolean done = HostApp.runUntil(() -> EventBus.getDefault().getStickyEvent(E.InventoryRegistered.class) != null, 15000);
		EventBus.getDefault().removeStickyEvent(E.InventoryRegistered.class);
		return done;
	}

	/** Registration past a zip without a manifest and unmounted storage; a bought package side-loaded before its download; an inventory without packages; a download finished after the queue was stopped; no keys to decode with. */
	@Test
	public void registrationAndSyncGoPastWhatTheyCannotUse() throws Exception {
		// The zip's only entry is an empty main.lua, so it has no manifest.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(App.getInternalDirPath(), "broken.zip")))) {
			zip.putNextEntry(new ZipEntry("main.lua"));
		}
		assertTrue(registers());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Registration must also finish while external storage is unmounted; storage is mounted
		// again for the steps that follow.
		assertTrue(registers());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		JSONObject inventory = new JSONObject("{\"packages\":[{\"id\":\"plain\",\"sku\":\"plain\",\"name\":\"Plain\",\"count\":1,\"version\":\"1\"}]}");
		// The single package in this inventory gives sync a result of size 1.
		assertEquals(1, App.getInventoryManager().sync(inventory).size());
		assertNotNull(TestDrivers.install("plain", TestDrivers.zip("plain", "main.lua", "")));
		// An inventory with no packages key leaves the count from the earlier sync unchanged at 1.
		App.getInventoryManager().sync(new JSONObject("{}"));
		assertEquals(1, App.getInventoryManager().getSkuCount("plain"));

		// A completed download for plain arrives with null for its last two values; onEvent must
		// return without throwing.
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).onEvent(new E.DownloadCompleted(1, "plain", null, null));
		// Decoding plain.zip has to fail with an IOException rather than any other exception type.
		assertThrows(IOException.class, () -> App.getEncryptionManager().decode(new File(App.getInternalDirPath(), "plain.zip").getPath()));
	}

	/**
	 * Returns the index of the example driver's row, or -1 while it is not listed yet; the wait
	 * after the drawer click polls for this.
	 */
	private static int position(ListView list) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((DriverRuntime) list.getItemAtPosition(i)).getPackage().getId().equals(TestDrivers.EXAMPLE)) {
				return i;
			}
		}
		return -1;
	}

	private static ListView list(Activity main) {
		// This is null until the list's view exists, which is why the waits test for null first.
		return main.findViewById(android.R.id.list);
	}
}
