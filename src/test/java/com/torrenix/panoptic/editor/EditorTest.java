/*
 * Drives the panel editor with simulated touches and menu calls, then checks the stored panel
 * against what the canvas shows. Before each test a fresh main activity opens a new panel named
 * Room in the editor, and the activity is destroyed after the test. Widget positions are read back
 * from the panel manager's config through WidgetHelper. Touches go to the canvas's second child. A
 * tap two pixels inside the canvas's bottom-right corner is the tap on empty space that ends a
 * mode or a selection.
 */
package com.torrenix.panoptic.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.Rect;
import android.view.View;
import android.widget.PopupWindow;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.EditorCanvas;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.PanelConfig;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.fragment.PanelEditorFragment;
import com.torrenix.panoptic.widget.WidgetHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	private MainActivity a;
	private String panelId;
	private EditorCanvas canvas;

	/**
	 * Runs before every test, so each one starts from an empty panel; panelId is the key for every
	 * later lookup through panel() and rect().
	 */
	@Before
	public void openEditor() throws Exception {
		a = Screen.main();
		panelId = Screen.editNewPanel(a, "Room");
		canvas = Screen.canvas(a);
	}

	@org.junit.After
	public void close() {
		Screen.close(a);
	}

	/**
	 * Looked up on each call rather than kept in a field.
	 */
	private PanelConfig panel() {
		return App.getPanelManager().get(panelId);
	}

	/**
	 * Index 1 of the canvas takes the tests' touches; index 0 holds the widget views, which
	 * addEachWidgetType finds there by tag.
	 */
	private View overlay() {
		return canvas.getChildAt(1);
	}

	private Rect rect(String id) {
		return WidgetHelper.from(panel().get(id)).getRect();
	}

	private String add(int typeId) throws InterruptedException {
		return Screen.addWidget(a, panelId, typeId);
	}

	/**
	 * Taps the widget's centre to open its popup, picks Move, drags by the offset from its current
	 * corner, then taps empty space to leave move mode. A widget at left 10, top 20 moved to 40,
	 * 60 is dragged 30 across and 40 down from its centre.
	 */
	private void moveTo(String id, int left, int top) throws Exception {
		Rect r = rect(id);
		Screen.tap(overlay(), r.centerX(), r.centerY());
		popup(R.id.btn_move);
		Screen.drag(overlay(), r.centerX(), r.centerY(), left - r.left, top - r.top);
		Screen.tap(overlay(), canvas.getWidth() - 2, canvas.getHeight() - 2);
	}

	private void popup(int buttonId) throws Exception {
		Screen.popup(canvas, buttonId);
	}

	/**
	 * The dialog must already be showing; otherwise findFragmentByTag returns null and the next
	 * line throws.
	 */
	private void confirm() throws InterruptedException {
		DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("remove_confirmation");
		d.getDialog().findViewById(R.id.btn_yes).performClick();
		Screen.idle();
	}

	@Test
	public void addEachWidgetType() throws Exception {
		// The two arrays pair by index, so the seek bar button of the add-widget dialog must yield
		// the widget type Slider.
		int[] ids = {R.id.button_widget, R.id.textview_widget, R.id.seekbar_widget, R.id.toggle_button_widget, R.id.progressbar_widget};
		String[] types = {"Button", "TextView", "Slider", "ToggleButton", "ProgressBar"};
		for (int i = 0; i < ids.length; i++) {
			String id = add(ids[i]);
			assertEquals(types[i], panel().get(id).widgetType);
			View v = ((android.view.ViewGroup) canvas.getChildAt(0)).findViewWithTag(id);
			assertEquals(View.VISIBLE, v.getVisibility());
		}
		// Five adds leave exactly five views in the widget layer, one for each config.
		assertEquals(5, ((android.view.ViewGroup) canvas.getChildAt(0)).getChildCount());
	}

	@Test
	public void selectMoveResizeCopyPasteRemove() throws Exception {
		String id = add(R.id.button_widget);
		moveTo(id, 40, 60);
		Rect r = rect(id);
		// The third argument allows one pixel of rounding between pixels and the stored panel
		// fractions.
		assertEquals(40, r.left, 1);
		assertEquals(60, r.top, 1);
		// a popup closed by a touch outside it leaves nothing selected for a tap on empty space
		Screen.tap(overlay(), r.centerX(), r.centerY());
		((PopupWindow) Screen.field(canvas, "mPopupWidgetActions")).dismiss();
		Screen.tap(overlay(), canvas.getWidth() - 2, canvas.getHeight() - 2);
		assertTrue(!((PopupWindow) Screen.field(canvas, "mPopupWidgetActions")).isShowing());

		Screen.tap(overlay(), r.centerX(), r.centerY());
		popup(R.id.btn_resize);
		// Grabs the right edge one pixel inside the rect and pulls it 30 px to the right; the
		// width must grow by those 30.
		Screen.drag(overlay(), r.right - 1, r.centerY(), 30, 0);
		assertEquals(r.width() + 30, rect(id).width(), 1);
		Screen.tap(overlay(), canvas.getWidth() - 2, canvas.getHeight() - 2);

		Screen.tap(overlay(), r.centerX(), r.centerY());
		// Copy shows the paste toolbar; pasting adds a second widget with its own id and hides the
		// toolbar again.
		popup(R.id.btn_copy);
		View toolbar = a.findViewById(R.id.l_toolbar);
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		a.findViewById(R.id.btn_paste).performClick();
		Screen.idle();
		assertEquals(2, panel().getWidgets().size());
		assertEquals(View.GONE, toolbar.getVisibility());
		String copy = panel().getWidgets().get(1).id;
		assertNotEquals(id, copy);
		Screen.tap(overlay(), canvas.getWidth() - 2, canvas.getHeight() - 2);

		Screen.tap(overlay(), r.centerX(), r.centerY());
		popup(R.id.btn_remove);
		confirm();
		assertNull(panel().get(id));
		// Only the pasted copy's view remains.
		assertEquals(1, ((android.view.ViewGroup) canvas.getChildAt(0)).getChildCount());
		// the editor left, its canvas leaves the event bus
		Screen.drawer(a, 3, -1);
		assertTrue(!de.greenrobot.event.EventBus.getDefault().isRegistered(canvas));
	}

	@Test
	public void multiSelectAlignDelete() throws Exception {
		String base = add(R.id.button_widget);
		String other = add(R.id.button_widget);
		String third = add(R.id.button_widget);
		moveTo(base, 20, 20);
		moveTo(other, 150, 200);
		moveTo(third, 20, 320);
		Rect b = rect(base);
		Rect o = rect(other);
		Screen.touch(overlay(), android.view.MotionEvent.ACTION_DOWN, b.centerX(), b.centerY());
		// Keeps the touch down for 1100 ms of looper time before lifting it, which makes it a long
		// press; the test relies on this press to begin the selection that the next tap extends.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		Screen.touch(overlay(), android.view.MotionEvent.ACTION_UP, b.centerX(), b.centerY());
		Screen.tap(overlay(), o.centerX(), o.centerY());
		// align left through the action mode's menu
		org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(R.id.om_align_left);
		Object cb = Screen.field(canvas, "mActionModeCallback");
		((android.view.ActionMode.Callback) cb).onActionItemClicked(null, item);
		// Align left copies the first selected widget's left edge to the other widget, and that
		// widget's top and width stay the same.
		assertEquals(b.left, rect(other).left);
		assertEquals(o.top, rect(other).top);
		assertEquals(o.width(), rect(other).width(), 1);
		((android.view.ActionMode.Callback) cb).onActionItemClicked(null, new org.robolectric.fakes.RoboMenuItem(R.id.om_delete));
		Screen.idle();
		confirm();
		assertNull(panel().get(base));
		assertNull(panel().get(other));
		assertEquals(1, panel().getWidgets().size());
	}

	@Test
	public void snapToGrid() throws Exception {
		String id = add(R.id.button_widget);
		Screen.menu(a, R.id.om_snap_to_grid);
		moveTo(id, 47, 53);
		// 47 and 53 become 40 and 50, which is what flooring to multiples of 10 gives; the menu
		// choice is also saved as the snapToGrid preference.
		assertEquals(40, rect(id).left, 1);
		assertEquals(50, rect(id).top, 1);
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(a).getBoolean("snapToGrid", false));
	}
}
