/*
 * Walks MainActivity's drawer through both modes, with each of its four groups doing something
 * different in control mode and in edit mode. Group 3 switches modes, so after it the same indexes
 * open other screens. The Screen helpers do the clicks, the idling and the panel creation.
 */
package com.torrenix.panoptic.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.StoreActivity;
import com.torrenix.panoptic.fragment.ControlPanelFragment;
import com.torrenix.panoptic.fragment.CreatePanelFragment;
import com.torrenix.panoptic.fragment.DriverListFragment;
import com.torrenix.panoptic.fragment.PanelEditorFragment;
import com.torrenix.panoptic.fragment.SortPanelsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

	/**
	 * The fragment in the content container, which each drawer choice replaces.
	 */
	private static Object shown(MainActivity a) {
		return a.getFragmentManager().findFragmentById(R.id.l_content_container);
	}

	@Test
	public void drawerInBothModes() throws Exception {
		MainActivity a = Screen.main();
		ExpandableListView lv = a.findViewById(R.id.drawer_menu);
		assertEquals(4, lv.getExpandableListAdapter().getGroupCount());
		assertTrue(shown(a) instanceof ControlPanelFragment);
		Screen.drawer(a, 1, -1);
		assertTrue(shown(a) instanceof DriverListFragment);
		Screen.drawer(a, 2, -1);
		// The store is a separate activity, so the check reads the started intent rather than a
		// fragment.
		assertEquals(StoreActivity.class.getName(), Screen.nextActivity(a).getComponent().getClassName());
		Screen.drawer(a, 3, -1);
		// Group 3 leaves control mode, and with no panels yet it opens panel creation.
		assertTrue(a.isControlMode() == false && shown(a) instanceof CreatePanelFragment);
		Screen.createPanel(a, "First");
		assertTrue(shown(a) instanceof PanelEditorFragment);
		Screen.drawer(a, 1, -1);
		String second = Screen.createPanel(a, "Second");
		assertEquals(2, App.getPanelManager().getPanels().size());
		// Group 0's children are the panels in order, so child 0 is First.
		Screen.drawer(a, 0, 0);
		assertEquals("First", a.getActionBar().getTitle());
		Screen.drawer(a, 2, -1);
		assertTrue(shown(a) instanceof SortPanelsFragment);
		Screen.drawer(a, 3, -1);
		assertTrue(a.isControlMode());
		assertTrue(shown(a) instanceof ControlPanelFragment);
		Screen.drawer(a, 0, 1);
		assertEquals(second, ((ControlPanelFragment) shown(a)).getPanelId());
		// the shown panel removed, control mode falls back to a published panel only
		App.getPanelManager().getPanels().get(0).setSettings("First", false);
		Screen.idle();
		App.getPanelManager().remove(second);
		Screen.idle();
		assertNull(((ControlPanelFragment) shown(a)).getPanelId());
	}
}
