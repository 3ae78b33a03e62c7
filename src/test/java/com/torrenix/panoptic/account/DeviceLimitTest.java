/*
 * Tests sign-in when the account is at its device limit. A device registered straight on the
 * backend fills the only slot, so sign-in lands on the device replacement list. A replace that
 * races with another change fails, reloads the list and keeps it across recreation, and a second
 * replace then completes sign-in.
 */
package com.torrenix.panoptic.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.torrenix.panoptic.BackendCalls;
import com.torrenix.panoptic.BackendRule;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceLimitTest {

	@Rule
	public final BackendRule backend = new BackendRule();

	@Before
	public void setUp() {
		// One slot, so the device added in the test fills it.
		BackendServer.deviceLimit = 1;
	}

	@After
	public void tearDown() {
		// The field is static, so the limit of three is restored for the other tests.
		BackendServer.deviceLimit = 3;
	}

	@Test
	public void replaceDeviceAtLimitSignsIn() throws Exception {
		// A backend session for the same account, used to add and delete devices without the app
		// knowing.
		String other = BackendCalls.session();
		BackendCalls.call("POST", "/api/" + other + "/devices", "{\"duid\":\"old-tablet\",\"name\":\"Old tablet\"}");

		Activity a = SignInTest.signIn("Test phone");
		ListView list = a.findViewById(R.id.lst_devices);
		assertEquals("Old tablet", list.getAdapter().getItem(0).toString());

		// meanwhile another device took the old one's place: replacing it fails and reloads the list,
		// which is still shown after the screen is recreated
		BackendCalls.call("DELETE", "/api/" + other + "/devices/old-tablet", null);
		BackendCalls.call("POST", "/api/" + other + "/devices", "{\"duid\":\"spare\",\"name\":\"Spare\"}");
		// Selects the first row, so replace then targets a device that no longer exists.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		a.findViewById(R.id.btn_replace).performClick();
		ListView refreshing = list;
		HostApp.runUntil(() -> "Spare".equals(refreshing.getAdapter().getItem(0).toString()), 15000);
		// The activity's Robolectric controller is read from its shadow so that this same activity
		// can be recreated.
		ActivityController<?> c = ReflectionHelpers.getField(shadowOf(a), "controller");
		c.recreate();
		Activity b = (Activity) c.get();
		list = b.findViewById(R.id.lst_devices);
		assertEquals("Spare", list.getAdapter().getItem(0).toString());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		b.findViewById(R.id.btn_replace).performClick();

		// Replacing the current entry frees the slot, and sign-in goes on to the main screen.
		assertEquals(MainActivity.class, HostApp.follow(b, 15000).getClass());
		String devices = BackendCalls.call("GET", "/api/" + BackendCalls.session() + "/devices", null).toString();
		assertEquals(true, devices.contains("Test phone") && !devices.contains("Spare"));
	}
}
