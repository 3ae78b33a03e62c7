/*
 * Checks that removing a trial driver from the main screen takes it out of the app, deletes its
 * package file and empties the account's inventory on the backend. The trial is bought by a direct
 * backend call, and the test waits for the app to install it and notes its file. It then uses the
 * only card's popup menu to pick remove and confirms in the dialog.
 */
package com.torrenix.panoptic.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.BackendCalls;
import com.torrenix.panoptic.BackendRule;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.account.SignInTest;
import com.torrenix.panoptic.content.Package;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RemoveTrialTest {

	@Rule
	public final BackendRule backend = new BackendRule();

	/** The card menu's remove, confirmed: the trial leaves the stand-in's inventory, its file and the drivers list. */
	@Test
	public void removeTrialDriver() throws Exception {
		SignInTest.signIn("Test phone");
		String session = BackendCalls.session();
		// The purchase goes straight to the backend, so the app has to find and install the trial
		// through its own sync; sixty seconds are allowed for that.
		BackendCalls.call("POST", "/api/" + session + "/purchases", "{\"sku\":\"example.pro.trial\"}");
		assertTrue(HostApp.runUntil(() -> StoreTest.installed("example.pro_trial"), 60000));
		File file = null;
		// Keeps the path of the package with the trial's id; if none matches, file stays null and
		// the test fails when exists() is called on it.
		for (Package p : App.getInventoryManager().getPackages()) {
			file = p.getPackageId().equals("example.pro_trial") ? new File(p.getPath()) : file;
		}

		Activity main = HostApp.launch(new Intent(MainActivity.GROUP_NOTIFICATION_ACTION)
				.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
		ListView list = main.findViewById(android.R.id.list);
		assertTrue(HostApp.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 15000));
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.om_remove));
		// This wait is not asserted; if the dialog never shows, the lookup below gives null and
		// the test fails there.
		HostApp.runUntil(() -> main.getFragmentManager().findFragmentByTag("remove_confirmation") != null, 6000);
		((DialogFragment) main.getFragmentManager().findFragmentByTag("remove_confirmation")).getDialog()
				.findViewById(R.id.btn_yes).performClick();

		assertTrue(HostApp.runUntil(() -> list.getAdapter().getCount() == 0, 30000));
		assertFalse(file.exists());
		assertEquals(0, BackendCalls.call("GET", "/api/" + session + "/inventory", null).getAsJsonArray("packages").size());
	}
}
