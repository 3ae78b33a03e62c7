package com.torrenix.panoptic.editor;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Rect;
import android.widget.PopupWindow;

import com.torrenix.panoptic.EditorCanvas;
import com.torrenix.panoptic.content.WidgetConfig;
import com.torrenix.panoptic.fragment.PanelEditorFragment;
import com.torrenix.panoptic.widget.WidgetHelper;

import java.lang.reflect.Field;
import java.util.List;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.WidgetEditorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** What a user does on the main screen: drawer entries, menu items, typing, touches. */
final class Screen {

	static MainActivity main() throws Exception {
		HostApp.runUntil(() -> App.getApiService() != null, 15000);
		MainActivity a = (MainActivity) HostApp.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		HostApp.runUntil(() -> a.getFragmentManager().findFragmentById(R.id.l_content_container) != null, 15000);
		return a;
	}

	/** Ends the activity, so its subscribers leave the process-wide EventBus before the next test. */
	static void close(Activity a) {
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
	}

	static void idle() throws InterruptedException {
		HostApp.runUntil(() -> false, 300);
	}

	/** Taps the drawer's group (or child of group 0 when child >= 0). */
	static void drawer(Activity a, int group, int child) throws InterruptedException {
		ExpandableListView lv = a.findViewById(R.id.drawer_menu);
		if (child < 0) {
			lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		} else {
			lv.expandGroup(group);
			lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		}
		idle();
	}

	static void menu(Activity a, int itemId) throws InterruptedException {
		a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
		idle();
	}

	static String createPanel(Activity a, String name) throws InterruptedException {
		int before = App.getPanelManager().getPanels().size();
		((EditText) a.findViewById(R.id.edt_panel_name)).setText(name);
		a.findViewById(R.id.btn_create_panel).performClick();
		idle();
		return App.getPanelManager().getPanels().get(before).id;
	}

	/** Edit mode from the drawer, then a new panel of that name, opened in the editor. */
	static String editNewPanel(Activity a, String name) throws InterruptedException {
		drawer(a, 3, -1);
		return createPanel(a, name);
	}

	/** A new panel with one widget of that type, whose settings open the widget editor. */
	static ActivityController<WidgetEditorActivity> widgetEditor(Activity a, int typeId) throws Exception {
		String id = addWidget(a, editNewPanel(a, "Panel"), typeId);
		popup(canvas(a), id, R.id.btn_settings);
		ActivityController<WidgetEditorActivity> editor = Robolectric.buildActivity(WidgetEditorActivity.class, nextActivity(a)).setup();
		idle();
		return editor;
	}

	static EditorCanvas canvas(Activity a) {
		return ((PanelEditorFragment) a.getFragmentManager().findFragmentById(R.id.l_content_container)).getCanvas();
	}

	/** Adds a widget through the menu and its dialog; it comes in move mode, left by a tap outside it. */
	static String addWidget(Activity a, String panelId, int typeId) throws InterruptedException {
		menu(a, R.id.om_add_widget);
		((DialogFragment) a.getFragmentManager().findFragmentByTag("add_widget")).getDialog().findViewById(typeId).performClick();
		idle();
		List<WidgetConfig> ws = App.getPanelManager().get(panelId).getWidgets();
		EditorCanvas c = canvas(a);
		tap(c.getChildAt(1), c.getWidth() - 2, c.getHeight() - 2);
		return ws.get(ws.size() - 1).id;
	}

	/** Taps a widget, then a button of the options popup it opens. */
	static void popup(EditorCanvas c, String widgetId, int buttonId) throws Exception {
		Rect r = WidgetHelper.from(App.getPanelManager().getWidget(widgetId)).getRect();
		tap(c.getChildAt(1), r.centerX(), r.centerY());
		popup(c, buttonId);
	}

	static void popup(EditorCanvas c, int buttonId) throws Exception {
		PopupWindow p = (PopupWindow) field(c, "mPopupWidgetActions");
		assertTrue(p.isShowing());
		p.getContentView().findViewById(buttonId).performClick();
		idle();
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	static void drag(View v, float x, float y, float dx, float dy) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	static Intent nextActivity(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	interface Act<T> {
		void on(T t) throws Exception;
	}

	/** Starts the child activity the parent asked for (for a result, as its caller), lets the user act in it, brings its result back, resumes the parent. */
	static <T extends Activity> void child(ActivityController<?> parent, Class<T> cls, Act<ActivityController<T>> act) throws Exception {
		Intent i = nextActivity(parent.get());
		assertEquals(cls.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, i);
		shadowOf(c.get()).setCallingActivity(parent.get().getComponentName());
		c.setup();
		idle();
		act.on(c);
		shadowOf(parent.get()).receiveResult(i, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		parent.pause().resume();
		idle();
	}
}
