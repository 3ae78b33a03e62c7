/*
 * Checks WidgetHelper's geometry both directly and through the editor. The panel size is set by
 * sending a PanelDimensions event to the panel manager, and rects computed after that scale the
 * widget's stored fractions by that size. The second test adds widgets to a live editor canvas and
 * resizes them with single-move gestures. It compares the stored rects before and after each
 * gesture to see which sizes are refused.
 */
package com.torrenix.panoptic.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.E;
import com.torrenix.panoptic.EditorCanvas;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** WidgetHelper's rules: pixel rects from the panel fractions, default rects inside the panel, the size limits in resize. */
@RunWith(RobolectricTestRunner.class)
public class WidgetGeometryTest {

	private static final String[] TYPES = {"Button", "TextView", "Slider", "ToggleButton", "ProgressBar"};

	@Test
	public void rectsFollowPanelFractionsAndDefaultsStayInsideThePanel() {
		App.getPanelManager().onEvent(new E.PanelDimensions(400, 800));
		WidgetConfig c = WidgetConfig.create().widgetType("Button").id("w").left(0.1f).top(0.25f).right(0.5f).bottom(0.3f).end();
		// Fractions times the 400 by 800 panel: left 0.1*400 = 40, top 0.25*800 = 200, right
		// 0.5*400 = 200, bottom 0.3*800 = 240.
		assertEquals(new Rect(40, 200, 200, 240), WidgetHelper.from(c).getRect());
		View v = new View(RuntimeEnvironment.getApplication());
		// update writes the same rect into the view as RelativeLayout margins and size, and tags
		// the view with the widget id.
		WidgetHelper.from(c).update(v);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		assertEquals("w", v.getTag());
		assertEquals(new Rect(40, 200, 200, 240), new Rect(lp.leftMargin, lp.topMargin, lp.leftMargin + lp.width, lp.topMargin + lp.height));

		// A tall panel and a short 200 by 60 panel; the default rect for the factor 2 must be
		// non-empty and fit inside both.
		for (int[] panel : new int[][] {{400, 800}, {200, 60}}) {
			App.getPanelManager().onEvent(new E.PanelDimensions(panel[0], panel[1]));
			for (String type : TYPES) {
				WidgetHelper h = WidgetHelper.fromType(type);
				Rect r = h.getDefaultRect(2f);
				assertTrue(type + r, !r.isEmpty() && new Rect(0, 0, panel[0], panel[1]).contains(r));
				// Only on the tall panel must the default height lie between the min and max
				// heights times 2, and the default config must produce the same rect.
				if (panel[1] == 800) {
					assertTrue(type + r, r.height() >= h.getMinHeight() * 2 && r.height() <= h.getMaxHeight() * 2);
					assertEquals(type, WidgetHelper.from(h.defaultConfig(2f).edit().id("d").end()).getRect(), r);
				}
			}
		}
	}

	@Test
	public void resizeKeepsTheSizeLimits() throws Exception {
		MainActivity a = Screen.main();
		String panelId = Screen.editNewPanel(a, "Limits");
		String slider = Screen.addWidget(a, panelId, R.id.seekbar_widget);
		EditorCanvas canvas = Screen.canvas(a);
		Rect s = rect(slider);
		Screen.popup(canvas, slider, R.id.btn_resize);
		// Pulling the slider's bottom edge 20 px down is refused, so the rect stays exactly the
		// same.
		pull(canvas, s.centerX(), s.bottom - 1, 0, 20);
		assertEquals(s, rect(slider));
		Screen.tap(canvas.getChildAt(1), canvas.getWidth() - 2, canvas.getHeight() - 2);

		Screen.popup(canvas, slider, R.id.btn_move);
		Screen.drag(canvas.getChildAt(1), s.centerX(), s.centerY(), 0, 100);
		Screen.tap(canvas.getChildAt(1), canvas.getWidth() - 2, canvas.getHeight() - 2);
		String button = Screen.addWidget(a, panelId, R.id.button_widget);
		Rect b = rect(button);
		float density = a.getResources().getDisplayMetrics().density;
		Screen.popup(canvas, button, R.id.btn_resize);
		// Shrinking the button to 40 dp wide is refused, and 50 dp is then accepted, so the lower
		// width limit lies between them; at density 2 that is 80 px refused and 100 px accepted.
		pull(canvas, b.right - 1, b.centerY(), -(b.width() - 40 * density), 0);
		assertEquals(b, rect(button));
		pull(canvas, b.right - 1, b.centerY(), -(b.width() - 50 * density), 0);
		assertEquals(Math.round(50 * density), rect(button).width(), 1);
		Screen.close(a);
	}

	/** One resize gesture with a single move, so no size between start and end is passed through. */
	private static void pull(EditorCanvas c, float x, float y, float dx, float dy) {
		Screen.touch(c.getChildAt(1), MotionEvent.ACTION_DOWN, x, y);
		Screen.touch(c.getChildAt(1), MotionEvent.ACTION_MOVE, x + dx, y + dy);
		Screen.touch(c.getChildAt(1), MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	/**
	 * Reads the stored rect fresh on each call, so results reflect the latest edit.
	 */
	private static Rect rect(String id) {
		return WidgetHelper.from(App.getPanelManager().getWidget(id)).getRect();
	}
}
