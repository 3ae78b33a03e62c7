/*
 * Tests the model tester screen end to end under Robolectric. It installs a Lua driver package
 * that exports nine models, starts the driver through the driver registry service, opens the
 * tester for that driver and checks that each list row shows and sets its model. HostApp.runUntil
 * runs the main looper while the driver's own threads work, so every check that waits on the
 * driver polls with a timeout instead of asserting at once. The second test takes the tester and
 * its args screen through recreation, a result delivered after restore, a save with no caller and
 * a save for a driver that is not bound.
 */
package com.torrenix.panoptic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Job 16: the model tester runs, shows and sets each model type, opens args, settings and info pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ModelTesterTest {

	/**
	 * The script exports nine models, and each list row matches one of them by position: 0 status,
	 * 1 count, 2 press, 3 level, 4 power, 5 label, 6 mode, 7 echo, 8 none. Each onchange handler
	 * writes the model's id and value into status, so row 0 shows every set. Press raises count
	 * and sets power and label with rawset, and the test checks that those two values reach the
	 * screen without status ever naming them.
	 */
	private static final String LUA = "local driver, model = require('driver'), require('model')\n"
			+ "local status = model.StringVal('status', 'Status')\n"
			+ "local count = model.NumberVal('count', 'Count'):withrange(0, 10)\n"
			+ "local function show(self, v) status:set(self.id .. ' ' .. tostring(v)) end\n"
			+ "local power, label = model.Bool('power', 'Power'):onchange(show), model.String('label', 'Label'):onchange(show)\n"
			+ "for _, m in ipairs({status, count,\n"
			+ "  model.Void('press', 'Press'):onchange(function() count:set(count.value + 1); power:rawset(true); label:rawset('Tomatoes') end),\n"
			+ "  model.Number('level', 'Level'):withrange(0, 100, 1):onchange(show),\n"
			+ "  power, label,\n"
			+ "  model.List('mode', 'Mode'):withitems({'a', 'b', 'c'}):onchange(show),\n"
			+ "  model.StringVal('echo', 'Echo'):withargs(model.StringArg('Word')),\n"
			+ "  model.List('none', 'None'):withitems({'x'}):withdefault(nil)}) do driver.export(m) end\n";

	/**
	 * TestDrivers.install waits for this id, which is the package name followed by :1.
	 */
	private static final String ID = "tester:1";

	@Test
	public void modelsRunShowAndTakeValues() throws Exception {
		TestDrivers.install("tester", TestDrivers.zip("tester", "main.lua", LUA, "about.html", "<p>About</p>"));
		// Empty driver args are saved before the wait for the driver to run.
		TestDrivers.service().setDriverArgs(ID, new Object[0]);
		HostApp.runUntil(() -> TestDrivers.service().getDriver(ID).isRunning(), 15000);
		// launch also follows any activity the tester starts within three seconds, so tester is
		// the screen the app settles on.
		Activity tester = HostApp.launch(new Intent(RuntimeEnvironment.getApplication(), ModelTesterActivity.class)
				.putExtra("packageId", ID));
		ListView list = tester.findViewById(android.R.id.list);
		// One row for each exported model.
		assertEquals(9, list.getCount());

		// Row 2 is press. One click raises count from 0 to 1, and row 1 shows the new value.
		bound(list, 2).performClick();
		assertShows(bound(list, 1), "1");
		// values the driver reports itself are shown, not written back to it
		assertTrue(HostApp.runUntil(() -> ((CheckBox) bound(list, 4)).isChecked() && ((TextView) bound(list, 5)).getText().toString().equals("Tomatoes"), 15000));
		// Runs the looper for half a second on a condition that never holds. This gives any
		// write-back of power or label time to reach status before the check below.
		HostApp.runUntil(() -> false, 500);
		assertFalse(((TextView) bound(list, 0)).getText().toString().matches(".*(power|label).*"));
		SeekBar level = (SeekBar) bound(list, 3);
		level.setProgress(42);
		// The listener is called directly with fromUser true, as a user's drag would report it.
		shadowOf(level).getOnSeekBarChangeListener().onProgressChanged(level, 42, true);
		assertShows(bound(list, 0), "level 42");
		// Press set power to true, so this click turns it off and status reads power false.
		bound(list, 4).performClick();
		assertShows(bound(list, 0), "power false");
		((EditText) bound(list, 5)).setText("hi");
		assertShows(bound(list, 0), "label hi");
		((android.widget.Spinner) bound(list, 6)).setSelection(2);
		// Status shows the selected index rather than the item text, so choosing the third item
		// shows mode 2.
		assertShows(bound(list, 0), "mode 2");

		ShadowActivity shadow = shadowOf(tester);
		// Row 7 is echo, the only model declared with args. Its set-args button opens
		// ModelArgsActivity for a result, and the intent carries the model id.
		list.getChildAt(7).findViewById(R.id.btn_set_args).performClick();
		Intent args = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ModelArgsActivity.class.getName(), args.getComponent().getClassName());
		assertEquals("echo", args.getStringExtra("modelId"));

		shadow.clickMenuItem(R.id.om_about);
		Intent about = shadow.getNextStartedActivity();
		// The about screen is built by hand from the started intent. Its first content child is
		// the WebView that loads the info page named in the package manifest.
		android.view.ViewGroup content = Robolectric.buildActivity(PackageInfoActivity.class, about).setup().get()
				.findViewById(android.R.id.content);
		// 300 ms of looper time lets the posted load run before the URL is read.
		HostApp.runUntil(() -> false, 300);
		assertTrue(shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl().endsWith("about.html"));

		// Saved driver settings restart the driver: the tester, bound to the old one, closes.
		shadow.clickMenuItem(R.id.om_prefs);
		Intent settings = shadow.getNextStartedActivityForResult().intent;
		// The prefs screen is built from the settings intent and saved with done. Its result is
		// then handed back to the tester, as the system would.
		Activity prefs = Robolectric.buildActivity(ModelArgsActivity.class, settings).setup().get();
		prefs.findViewById(R.id.btn_done).performClick();
		shadow.receiveResult(settings, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		// Success here is the tester finishing, polled for up to 15 seconds.
		assertTrue(HostApp.runUntil(tester::isFinishing, 15000));
	}

	/** Recreated before the service connects, and before a model-args result comes back; model args saved without a caller; done before the driver is bound. */
	@Test
	public void recreatedTesterAndArgsScreens() throws Exception {
		TestDrivers.install("tester", TestDrivers.zip("tester", "main.lua", LUA));
		TestDrivers.service().setDriverArgs(ID, new Object[0]);
		HostApp.runUntil(() -> TestDrivers.service().getDriver(ID).isRunning(), 15000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModelTesterActivity.class).putExtra("packageId", ID);
		// The controller is driven by hand instead of through launch, so the service connection
		// that HostApp.bindService posts has not run yet.
		ActivityController<ModelTesterActivity> c = Robolectric.buildActivity(ModelTesterActivity.class, intent).create().start().resume();
		assertNull(BinderActivity.getService());
		// Recreated while still unbound. The new instance must still bind and build its list.
		c.recreate();
		assertTrue(HostApp.runUntil(() -> c.get().findViewById(android.R.id.list) != null, 15000));

		Bundle state = new Bundle();
		// Tears the screen down with saved state and rebuilds it from that state. The args result
		// then arrives after restore but before resume.
		c.pause().saveInstanceState(state).stop().destroy();
		ActivityController<ModelTesterActivity> again = Robolectric.buildActivity(ModelTesterActivity.class, intent)
				.create(state).start().restoreInstanceState(state).postCreate(state);
		// The args extra is a JSON array, and its first element becomes the saved arg for echo.
		again.get().onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("modelId", "echo").putExtra("args", "[\"word\"]"));
		again.resume().visible();
		assertEquals("word", App.getDriverRegistry().loadModelArgs(ID, "echo")[0]);

		// Opened with no caller to return to, so done must save the args itself.
		Activity args = Robolectric.buildActivity(ModelArgsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ModelArgsActivity.class)
				.putExtra("driverId", ID).putExtra("modelId", "echo")).setup().get();
		ViewGroup container = args.findViewById(R.id.l_container);
		assertTrue(HostApp.runUntil(() -> container.getChildCount() > 0, 15000));
		((EditText) ((ViewGroup) container.getChildAt(0)).getChildAt(1)).setText("other");
		args.findViewById(R.id.btn_done).performClick();
		assertEquals("other", App.getDriverRegistry().loadModelArgs(ID, "echo")[0]);
		// Saving model args leaves the driver's own args as the empty list set at the start.
		assertEquals("[]", TestDrivers.service().getDriverArgs(ID));

		// No package later:1 is ever installed, so no driver is bound and done leaves the screen
		// open.
		Activity pending = Robolectric.buildActivity(ModelArgsActivity.class, new Intent(RuntimeEnvironment.getApplication(), ModelArgsActivity.class)
				.putExtra("driverId", "later:1")).setup().get();
		pending.findViewById(R.id.btn_done).performClick();
		assertFalse(pending.isFinishing());
	}

	/**
	 * Each row's control is the view carrying this fixed tag. Rows are read with getChildAt, so
	 * this needs every row laid out, which the tall screen qualifier on the class allows.
	 */
	private static View bound(ListView list, int pos) {
		return list.getChildAt(pos).findViewWithTag(0xDEADF00D);
	}

	private static void assertShows(View view, String text) throws InterruptedException {
		// Polls for up to 15 seconds because the shown value comes back from the driver, and text
		// doubles as the failure message.
		assertTrue(text, HostApp.runUntil(() -> ((TextView) view).getText().toString().contains(text), 15000));
	}
}
