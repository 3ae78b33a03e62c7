/*
 * Builds a published panel of five widgets bound to models of the example driver, then points the
 * driver at a loopback socket that acts as the device. The test reads the driver's lines from the
 * socket and writes replies, checking both widget-to-driver and driver-to-widget updates. It also
 * checks that binding the panel again keeps the same number of listeners on a model.
 */
package com.torrenix.panoptic.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torrenix.panoptic.App;
import com.torrenix.panoptic.HostApp;
import com.torrenix.panoptic.MainActivity;
import com.torrenix.panoptic.R;
import com.torrenix.panoptic.TestDrivers;
import com.torrenix.panoptic.content.ModelConfig;
import com.torrenix.panoptic.content.PanelConfig;
import com.torrenix.panoptic.widget.WidgetHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Job 6: a published panel's widgets, bound to the example driver's models, drive them once it starts. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

	@Test
	public void boundWidgetsDriveTheirModels() throws Exception {
		TestDrivers.install("example", TestDrivers.example());
		// Port 0 picks a free loopback port, and a backlog of one is enough for the single driver
		// connection. The socket timeouts stop a silent driver from hanging the test.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(10000);
			MainActivity a = Screen.main();
			float density = a.getResources().getDisplayMetrics().density;
			String panelId = App.getPanelManager().add("Lounge", App.getPanelManager().getCurrentDisplay());
			PanelConfig panel = App.getPanelManager().get(panelId);
			// Each entry holds a widget type, a model id and a text. In "Reply %v", the %v is
			// replaced by the model's value, so a reply of hi shows as Reply hi.
			String[][] widgets = {{"Button", "ping", ""}, {"TextView", "reply", "Reply %v"}, {"Slider", "level", ""},
					{"ToggleButton", "power", ""}, {"ProgressBar", "received", ""}};
			for (String[] w : widgets) {
				panel.add(WidgetHelper.fromType(w[0]).defaultConfig(density).edit().text(w[2])
						.model(new ModelConfig(TestDrivers.EXAMPLE, w[1], null)).end());
			}
			// Publishing the panel lets control mode show it.
			panel.setSettings("Lounge", true);
			Screen.idle();
			ViewGroup layout = (ViewGroup) a.getFragmentManager().findFragmentById(R.id.l_content_container).getView();

			// Settings saved while the panel shows: its widgets bind to the driver that starts.
			TestDrivers.service().setDriverArgs(TestDrivers.EXAMPLE, new Object[] {"127.0.0.1", (double) server.getLocalPort()});
			Socket device = server.accept();
			device.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(device.getInputStream()));
			// The driver sends HELLO when it connects, and the panel's five widgets appear only
			// after that.
			assertEquals("HELLO", in.readLine());
			assertTrue(HostApp.runUntil(() -> layout.getChildCount() == 5, 15000));

			layout.getChildAt(0).performClick();
			assertEquals("PING", in.readLine());
			// A reply line becomes the value of the reply model and raises received to 1.
			device.getOutputStream().write("hi\n".getBytes());
			TextView text = (TextView) layout.getChildAt(1);
			ProgressBar received = (ProgressBar) layout.getChildAt(4);
			assertTrue(HostApp.runUntil(() -> "Reply hi".equals(text.getText().toString()) && received.getProgress() == 1, 15000));

			// bound again, the panel replaces its binders instead of adding to them
			Object reply = TestDrivers.service().getDriver(TestDrivers.EXAMPLE).getModel("reply");
			// The size of the reply model's listener map is recorded before the rebind and must be
			// unchanged after it.
			int watchers = ((java.util.Map<?, ?>) Screen.field(reply, "mListeners")).size();
			((com.torrenix.panoptic.fragment.ControlPanelFragment) a.getFragmentManager().findFragmentById(R.id.l_content_container)).updateControlPanel();
			Screen.idle();
			assertEquals(watchers, ((java.util.Map<?, ?>) Screen.field(reply, "mListeners")).size());

			SeekBar slider = (SeekBar) layout.getChildAt(2);
			slider.setProgress(30);
			shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
			assertEquals("LEVEL 30", in.readLine());
			layout.getChildAt(3).performClick();
			assertEquals("POWER ON", in.readLine());
			device.close();
			Screen.close(a);
		}
	}
}
