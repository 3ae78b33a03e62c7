/*
 * Steps through the widget editor for a new button widget. It covers the position tab, the text
 * tab with a colour picked in a child activity, the icon tab with an icon chosen from the gallery,
 * and the result returned on leaving. Each edit is checked against the config the panel manager
 * holds for the widget id taken from the editor's intent. Screen.child runs each child activity,
 * hands its result back and resumes the editor.
 */
package com.torrenix.panoptic.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.torrenix.panoptic.App;
import com.torrenix.panoptic.ColorEditorActivity;
import com.torrenix.panoptic.IconGalleryActivity;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.WidgetEditorActivity;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics: the icon gallery sizes its glyphs by measuring them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetEditorTest {

	/**
	 * Kept in a field so that the final pause and stop act on the same controller.
	 */
	private ActivityController<WidgetEditorActivity> editor;

	@Test
	public void fourTabsColourAndIcon() throws Exception {
		MainActivity a = Screen.main();
		editor = Screen.widgetEditor(a, R.id.button_widget);
		WidgetEditorActivity e = editor.get();
		String id = e.getIntent().getStringExtra("widgetId");
		ViewPager pager = e.findViewById(R.id.viewpager);
		// The editor has four pages and opens on page 1, not page 0.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		pager.setCurrentItem(0);
		Screen.idle();
		EditText x = e.findViewById(R.id.edt_x);
		x.setText("30");
		// Pressing Done commits the field, so an x of 30 becomes a rect left edge of 30 pixels.
		x.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(30, WidgetHelper.from(App.getPanelManager().getWidget(id)).getRect().left);
		// an emptied field is rejected
		x.setText("");
		x.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The field is put back to the last saved value, 30.
		assertEquals("30", x.getText().toString());

		pager.setCurrentItem(3);
		Screen.idle();
		((EditText) e.findViewById(R.id.edt_static_text)).setText("Lamp");
		e.findViewById(R.id.btn_pick_color).performClick();

		Screen.child(editor, ColorEditorActivity.class, c -> {
			((ColorPicker) c.get().findViewById(R.id.colorpicker)).setColor(0xff00ff00);
			// Leaving the picker with Back still returns the chosen green, 0xff00ff00, as the text
			// colour.
			c.get().onBackPressed();
		});
		WidgetConfig w = App.getPanelManager().getWidget(id);
		assertEquals(0xff00ff00, w.textColor);
		assertEquals("Lamp", w.text);

		pager.setCurrentItem(2);
		Screen.idle();
		e.findViewById(R.id.btn_open_gallery).performClick();
		Screen.child(editor, IconGalleryActivity.class, c -> {
			GridView g = c.get().findViewById(R.id.grd_icons);
			g.performItemClick(null, 0, 0);
		});
		// Choosing an icon sets its code and empties the Lamp text typed earlier.
		assertNotNull(App.getPanelManager().getWidget(id).iconUnicode);
		assertEquals("", ((EditText) e.findViewById(R.id.edt_static_text)).getText().toString());

		e.onBackPressed();
		// Back finishes the editor with RESULT_OK and puts the widget id in the result intent.
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertEquals(id, shadowOf(e).getResultIntent().getStringExtra("widgetId"));

		// a value out of range, left in the focused field, is not saved when the editor stops
		pager.setCurrentItem(0);
		Screen.idle();
		EditText focused = e.findViewById(R.id.edt_x);
		focused.requestFocus();
		focused.setText("99999");
		editor.pause().stop();
		// The 99999 was typed but never committed with Done, so the stored left edge must still be
		// 30.
		assertEquals(30, WidgetHelper.from(App.getPanelManager().getWidget(id)).getRect().left);
	}
}
