/*
 * Signs in through the sign-up pager against the backend rule and checks what sign-in stores and
 * what log-out clears. signIn is shared with DeviceLimitTest and returns whatever activity sign-in
 * leads to. The main looper is run in polls while the app's results arrive.
 */
package com.torrenix.panoptic.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.BackendRule;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.SignUpActivity;
import com.torrenix.panoptic.TestDrivers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Rule
	public final BackendRule backend = new BackendRule();

	/** Signs in from the start: the pager's third page, the device's account and a device name. */
	public static Activity signIn(String deviceName) throws Exception {
		Activity a = HostApp.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class));
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		// The third page's views exist only once the pager has built that page, so the test waits
		// for the device name field.
		HostApp.runUntil(() -> a.findViewById(R.id.edt_device) != null, 6000);
		((EditText) a.findViewById(R.id.edt_device)).setText(deviceName);
		a.findViewById(R.id.btn_go).performClick();
		// follow returns the next screen: main when sign-in succeeds, or the device list when the
		// account is at its limit.
		return HostApp.follow(a, 15000);
	}

	@Test
	public void signInThenStartAgainOpensMain() throws Exception {
		Activity main = signIn("Test phone");
		assertEquals(MainActivity.class, main.getClass());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The login preference holds the name of the account set up by HostApp.
		assertEquals(HostApp.ACCOUNT, prefs.getString("login", ""));
		assertTrue(prefs.getString("device", "").contains("Test phone"));
		// A second start from the sign-up entry skips the pager and goes on to main.
		assertEquals(MainActivity.class,
				HostApp.launch(new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class)).getClass());
	}

	/** Log out from the main screen's menu: the account's data is wiped and the sign-in pager shows. */
	@Test
	public void logOutWipesDataAndShowsSignIn() throws Exception {
		Activity main = signIn("Test phone");
		// Adds a panel so the account has data for log-out to clear. The title check shows the
		// panel is on screen.
		App.getPanelManager().add("Kitchen", App.getPanelManager().getCurrentDisplay());
		HostApp.runUntil(() -> "Kitchen".equals(String.valueOf(main.getActionBar().getTitle())), 9000);
		shadowOf(main).clickMenuItem(R.id.om_logout);
		Activity next = HostApp.follow(main, 3000);
		assertEquals(SignUpActivity.class, next.getClass());
		assertNotNull(next.findViewById(R.id.pager));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("session", ""));
		assertEquals(0, App.getPanelManager().getPanels().size());
		// after the logout, a driver that is added and then removed is gone
		TestDrivers.install("plain", TestDrivers.zip("plain", "main.lua", ""));
		// Removal is requested by posting the app's package-remove event with the driver id.
		de.greenrobot.event.EventBus.getDefault().post(new E.PackageRemove(java.util.List.of("plain:1")));
		assertTrue(HostApp.runUntil(() -> TestDrivers.service().getDriver("plain:1") == null, 15000));
	}
}
