/*
 * Exercises panel management from the main screen's drawer: creating panels, editing one in the
 * settings dialog, reordering panels by dragging in the list, and removing one. It also covers the
 * preference screen and the help link. Names and order are checked both on the shared App panel
 * manager and on a new PanelManager built from the activity, which shows what was stored. Each
 * simulated step idles the looper so that posted work finishes before the asserts.
 */
package com.torrenix.panoptic.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.PanopticPreferenceActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.PanelConfig;
import com.torrenix.panoptic.content.PanelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

	/**
	 * Keeps list order, so comparing the result against a list also checks the order.
	 */
	private static List<String> names(List<PanelConfig> panels) {
		List<String> n = new ArrayList<>();
		for (PanelConfig p : panels) {
			n.add(p.getName());
		}
		return n;
	}

	@Test
	public void settingsDeleteAndSort() throws Exception {
		MainActivity a = Screen.main();
		// Group 3 switches to edit mode; three panels are created in the order A, B, C, and only
		// A's id is kept.
		Screen.drawer(a, 3, -1);
		String id = Screen.createPanel(a, "A");
		Screen.drawer(a, 1, -1);
		Screen.createPanel(a, "B");
		Screen.drawer(a, 1, -1);
		Screen.createPanel(a, "C");

		// Child 0 of group 0 opens the first panel, A, so the settings edits that follow apply to
		// it.
		Screen.drawer(a, 0, 0);
		Screen.menu(a, R.id.om_panel_settings);
		android.app.Dialog d = ((DialogFragment) a.getFragmentManager().findFragmentByTag("panel_settings")).getDialog();
		((EditText) d.findViewById(R.id.edt_panel_name)).setText(" Kitchen ");
		((ToggleButton) d.findViewById(R.id.btn_toggle_publish)).setChecked(false);
		// the edits outlast leaving the app and coming back
		((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers.getField(shadowOf(a), "controller"))
				.pause().saveInstanceState(new android.os.Bundle()).stop().restart().resume();
		// The same dialog object is read after the lifecycle round trip, so the typed text has to
		// survive in it.
		Screen.idle();
		assertEquals(" Kitchen ", ((EditText) d.findViewById(R.id.edt_panel_name)).getText().toString());
		d.findViewById(R.id.btn_done).performClick();
		Screen.idle();
		// The name typed with spaces around it is stored trimmed and shown as the action bar
		// title; the publish toggle turned off is stored as not published.
		assertEquals("Kitchen", App.getPanelManager().get(id).getName());
		assertFalse(App.getPanelManager().get(id).isPublished());
		assertEquals("Kitchen", a.getActionBar().getTitle());

		Screen.drawer(a, 2, -1);
		ListView list = a.findViewById(android.R.id.list);
		View first = list.getChildAt(0);
		// Touch positions are derived from the first row's height, which assumes all rows are the
		// same height.
		int rowH = first.getHeight();
		// Presses in the middle of row 0 and releases in the middle of row 2; with rows 40 high,
		// the press is at y 20 and the release at y 100, which moves Kitchen from first place to
		// last.
		Screen.touch(list, MotionEvent.ACTION_DOWN, 10, rowH / 2);
		Screen.touch(list, MotionEvent.ACTION_MOVE, 10, rowH * 2 + rowH / 2);
		Screen.touch(list, MotionEvent.ACTION_UP, 10, rowH * 2 + rowH / 2);
		Screen.idle();
		assertEquals(List.of("B", "C", "Kitchen"), names(App.getPanelManager().getPanels()));
		// A new PanelManager reads the saved order, so the drag must have been stored and not just
		// shown.
		assertEquals(List.of("B", "C", "Kitchen"), names(new PanelManager(a).getPanels()));
		// a row let go on its own place stays there
		Screen.tap(list, 10, rowH + rowH / 2);
		Screen.idle();
		assertEquals(List.of("B", "C", "Kitchen"), names(new PanelManager(a).getPanels()));

		// Child 2 of group 0 is now Kitchen; removing it returns the activity to control mode.
		Screen.drawer(a, 0, 2);
		Screen.menu(a, R.id.om_remove);
		((DialogFragment) a.getFragmentManager().findFragmentByTag("remove_confirmation")).getDialog().findViewById(R.id.btn_yes).performClick();
		Screen.idle();
		assertNull(App.getPanelManager().get(id));
		assertTrue(a.isControlMode());
		assertEquals(List.of("B", "C"), names(new PanelManager(a).getPanels()));
	}

	@Test
	public void preferencesAndHelp() throws Exception {
		MainActivity a = Screen.main();
		Screen.menu(a, R.id.om_help);
		// Only the action and the http scheme of the help intent are checked.
		Intent help = Screen.nextActivity(a);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getData().toString().startsWith("http"));

		Screen.editNewPanel(a, "A");
		Screen.menu(a, R.id.om_settings);
		Intent open = Screen.nextActivity(a);
		// The settings intent is only recorded, not started, so the preference activity is built
		// from it by hand.
		PanopticPreferenceActivity p = Robolectric.buildActivity(PanopticPreferenceActivity.class, open).setup().get();
		Screen.idle();
		PreferenceFragment f = (PreferenceFragment) p.getFragmentManager().findFragmentById(android.R.id.content);
		// choosing another orientation in the preference's dialog removes the panels
		ListView prefs = f.getView().findViewById(android.R.id.list);
		prefs.performItemClick(prefs.getChildAt(0), 0, 0);
		Screen.idle();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(choices).performItemClick(0);
		Screen.idle();
		assertTrue(App.getPanelManager().getPanels().isEmpty());
		// The version preference's summary must equal the package's versionName.
		assertEquals(RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName,
				f.findPreference("version_pref").getSummary());
		// Calls the click listener directly; it must leave a dialog showing.
		f.findPreference("licenses_pref").getOnPreferenceClickListener().onPreferenceClick(f.findPreference("licenses_pref"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}
}
