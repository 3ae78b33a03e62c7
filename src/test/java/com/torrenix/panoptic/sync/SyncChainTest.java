package com.torrenix.panoptic.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.torrenix.panoptic.App;
import com.torrenix.panoptic.BackendCalls;
import com.torrenix.panoptic.BackendRule;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.account.SignInTest;
import com.torrenix.panoptic.content.Package;
import com.torrenix.panoptic.content.PanelManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncChainTest {

	@Rule
	public final BackendRule backend = new BackendRule();

	private static int copies(String packageId) {
		int n = 0;
		for (Package p : App.getInventoryManager().getPackages()) {
			n += p.getPackageId().equals(packageId) ? 1 : 0;
		}
		return n;
	}

	/** A panel made here, once the stand-in holds it (one at a time: a sync's list drops panels still going up). */
	private static String add(String name) throws Exception {
		HostApp.runUntil(() -> false, 1000);
		String id = App.getPanelManager().add(name, App.getPanelManager().getCurrentDisplay());
		assertTrue(HostApp.runUntil(() -> App.getPanelManager().get(id).getRevision() == 1, 30000));
		return id;
	}

	/**
	 * 401: an ended session is opened again and the sync goes on. Then one sync meets an update
	 * left unsynced of a panel changed there (426: fetched, chain goes on) and of one removed there
	 * (404: removed here too), an unchanged panel (304: kept), and a free driver bought twice (two copies).
	 */
	@Test
	public void syncChainBranches() throws Exception {
		SignInTest.signIn("Test phone");
		PanelManager pm = App.getPanelManager();
		String a = add("A"), b = add("B"), c = add("C");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String old = prefs.getString("session", "");
		BackendCalls.call("POST", "/api/logout/" + old, null);
		App.getApiService().restartSync();
		assertTrue(HostApp.runUntil(() -> !prefs.getString("session", old).equals(old), 90000));
		HostApp.runUntil(() -> false, 1000);

		String s = BackendCalls.session();
		pm.addUnsyncedUpdated(a);
		pm.addUnsyncedUpdated(b);
		JsonObject there = BackendCalls.call("GET", "/api/" + s + "/panels/" + a + "/", null);
		there.addProperty("name", "A there");
		BackendCalls.call("PUT", "/api/" + s + "/panels/" + a, there.toString());
		BackendCalls.call("DELETE", "/api/" + s + "/panels/" + b, null);
		BackendCalls.call("POST", "/api/" + s + "/purchases", "{\"sku\":\"example.free\"}");
		BackendCalls.call("POST", "/api/" + s + "/purchases", "{\"sku\":\"example.free\"}");

		assertTrue(HostApp.runUntil(() -> copies("example") == 2, 60000));
		assertTrue(HostApp.runUntil(() -> pm.get(a) != null && "A there".equals(pm.get(a).getName()) && pm.get(b) == null, 15000));
		assertTrue(pm.get(a).getRevision() >= 2);
		assertEquals(1, pm.get(c).getRevision());
		assertEquals("C", pm.get(c).getName());
		assertNotEquals(old, prefs.getString("session", ""));
	}
}
