/*
 * Checks panel syncing between the app's panel manager and the backend in both directions, and
 * that a panel made while the backend is unreachable is sent once connectivity returns. Each test
 * signs in, keeps the session for direct backend calls and waits, with time limits, on conditions
 * read on both sides.
 */
package com.torrenix.panoptic.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.torrenix.panoptic.App;
import com.torrenix.panoptic.BackendCalls;
import com.torrenix.panoptic.BackendRule;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.account.SignInTest;
import com.torrenix.panoptic.backend.BackendServer;
import com.torrenix.panoptic.content.PanelConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PanelSyncTest {

	/**
	 * Set by each test before the helpers below use it.
	 */
	private String mSession;

	@Rule
	public final BackendRule backend = new BackendRule();

	private JsonObject panelThere(String id) throws Exception {
		return BackendCalls.call("GET", "/api/" + mSession + "/panels/" + id + "/", null);
	}

	/**
	 * Any exception from the lookup counts as not there, so a wait can keep checking until the
	 * panel arrives.
	 */
	private boolean hasThere(String id, String name) {
		try {
			JsonObject p = panelThere(id);
			return p.has("name") && p.get("name").getAsString().equals(name);
		} catch (Exception e) {
			return false;
		}
	}

	/** Made here, it reaches the stand-in; renamed here, its revision goes up there; changed there, it comes back. */
	@Test
	public void panelsGoUpAndComeBack() throws Exception {
		SignInTest.signIn("Test phone");
		mSession = BackendCalls.session();
		String id = App.getPanelManager().add("Kitchen", App.getPanelManager().getCurrentDisplay());
		assertTrue(HostApp.runUntil(() -> hasThere(id, "Kitchen"), 30000));
		// The backend gives a newly stored panel revision 1, and the app is expected to take it
		// over.
		assertTrue(HostApp.runUntil(() -> App.getPanelManager().get(id).getRevision() == 1, 15000));

		App.getPanelManager().get(id).setSettings("Kitchen 2", true);
		assertTrue(HostApp.runUntil(() -> hasThere(id, "Kitchen 2"), 45000));
		// Each store on the backend raises the revision by one: the rename makes it 2, the change
		// made there below makes it 3.
		assertTrue(HostApp.runUntil(() -> App.getPanelManager().get(id).getRevision() == 2, 15000));

		JsonObject there = panelThere(id);
		there.addProperty("name", "Changed there");
		// The body carries the revision just read, 2, which matches the backend's, so the PUT is
		// stored as revision 3 instead of refused with 426.
		BackendCalls.call("PUT", "/api/" + mSession + "/panels/" + id, there.toString());
		assertTrue(HostApp.runUntil(() -> "Changed there".equals(App.getPanelManager().get(id).getName())
				&& App.getPanelManager().get(id).getRevision() == 3, 30000));
	}

	/** A panel made while the network is down reaches the stand-in once a connectivity change reconnects. */
	@Test
	public void connectivityChangeReconnects() throws Exception {
		SignInTest.signIn("Test phone");
		mSession = BackendCalls.session();
		// Closes the backend's port but keeps its state, so the new panel cannot be sent until it
		// reopens.
		BackendServer.setOffline(true);
		String id = App.getPanelManager().add("Offline", App.getPanelManager().getCurrentDisplay());
		HostApp.runUntil(() -> false, 2000);
		BackendServer.setOffline(false);
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// Sends by hand the connectivity broadcast the system would send when the network returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		HostApp.runUntil(() -> false, 500);
		// Moves the main looper's clock on 61 seconds so tasks scheduled within that time run now,
		// without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertTrue(HostApp.runUntil(() -> hasThere(id, "Offline"), 30000));
	}
}
