/*
 * Walks through the function tab of the widget editor from start to finish. A Lua test driver is
 * installed and a text widget is opened in the editor. The nested driver, model and argument
 * activities are then stepped through with Screen.child, and each one's result flows back to its
 * parent. The test assigns the driver's string value with channel 3, accepts the offer to use the
 * model's name as the widget text, and then clears the assignment.
 */
package com.torrenix.panoptic.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.ModelArgsActivity;
import com.torrenix.panoptic.ModelEditorActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.TestDrivers;
import com.torrenix.panoptic.WidgetEditorActivity;
import com.torrenix.panoptic.content.WidgetConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 11, function tab: a driver model with its args assigned to a text widget, its name as the text; cleared. */
@RunWith(RobolectricTestRunner.class)
public class FunctionTabTest {

	/**
	 * Two entries are exported, a string value that takes a numeric Channel argument ranging from
	 * 1 to 9 and a boolean, yet the test expects only one of them to be listed for this text
	 * widget.
	 */
	private static final String LUA = "local driver = require('driver')\n"
			+ "local model = require('model')\n"
			+ "driver.export(model.StringVal('title', 'Title', 'Title of a channel')\n"
			+ "	:withargs(model.NumberArg('Channel', 'Channel number'):withrange(1, 9, 1):withdefault(1)))\n"
			+ "driver.export(model.Bool('mute', 'Mute', 'Mutes the set'))\n";

	@Test
	public void assignModelWithArgsAndNameAsTextThenClear() throws Exception {
		TestDrivers.install("tv", TestDrivers.zip("tv", "main.lua", LUA));
		TestDrivers.service().setDriverArgs("tv:1", new Object[0]);
		// Polls for up to 15000 ms until the registry reports title for instance tv:1 with a
		// one-element argument array.
		HostApp.runUntil(() -> App.getDriverRegistry().has("tv:1", "title", new Object[1]), 15000);
		MainActivity a = Screen.main();
		ActivityController<WidgetEditorActivity> editor = Screen.widgetEditor(a, R.id.textview_widget);
		WidgetEditorActivity e = editor.get();
		String id = e.getIntent().getStringExtra("widgetId");
		// The click asks for ModelEditorActivity; Screen.child starts it from the recorded intent
		// and hands its result back.
		e.findViewById(R.id.btn_assign_model).performClick();

		Screen.child(editor, ModelEditorActivity.class, m -> {
			ListView drivers = m.get().findViewById(android.R.id.list);
			assertEquals(1, drivers.getCount());
			shadowOf(drivers).performItemClick(0);
			Screen.idle();
			ListView models = m.get().findViewById(android.R.id.list);
			assertEquals(1, models.getCount());
			shadowOf(models).performItemClick(0);
			Screen.child(m, ModelArgsActivity.class, args -> {
				// The first row of the argument container holds the Channel control, and its
				// second child is the seek bar.
				SeekBar channel = (SeekBar) ((ViewGroup) ((ViewGroup) args.get().findViewById(R.id.l_container)).getChildAt(0)).getChildAt(1);
				// the range starts at 1, so channel 3 is progress 2
				channel.setProgress(2);
				// Calls the listener directly with fromUser set to true, as a drag would.
				shadowOf(channel).getOnSeekBarChangeListener().onProgressChanged(channel, 2, true);
				args.get().findViewById(R.id.btn_done).performClick();
			});
		});
		WidgetConfig w = App.getPanelManager().getWidget(id);
		assertEquals("title", w.model.modelId);
		// The channel is stored as the double 3.0, and the summary prints it the same way.
		assertEquals(3.0, w.model.args[0]);
		String summary = ((TextView) e.findViewById(R.id.tv_model_summary)).getText().toString();
		assertTrue(summary, summary.startsWith("tv: function \"Title\"") && summary.endsWith("Parameters: Channel: 3.0"));

		// After a model is assigned, a dialog tagged set_model_as_text is open; Yes sets the text
		// to the title followed by %v.
		DialogFragment ask = (DialogFragment) e.getFragmentManager().findFragmentByTag("set_model_as_text");
		ask.getDialog().findViewById(R.id.btn_yes).performClick();
		Screen.idle();
		assertEquals("Title  %v", App.getPanelManager().getWidget(id).text);

		e.findViewById(R.id.btn_clear_model_assignment).performClick();
		Screen.idle();
		// Clearing removes the model and shows the tutorial text again.
		assertNull(App.getPanelManager().getWidget(id).model);
		assertEquals(View.VISIBLE, e.findViewById(R.id.tv_model_tutorial).getVisibility());
		Screen.close(a);
	}
}
