/*
 * Runs the app from its launcher entry against a local backend on port 80, then reports what the
 * user would see: the visible texts of the screen it reaches and a PNG of that screen. Native
 * graphics mode makes drawing produce real pixels for the picture. The backend is stopped in a
 * finally block, so a failed launch still frees the port.
 */
package com.torrenix.panoptic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrenix.panoptic.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README: mvn -q test -Dtest=Start): the backend stand-in, then the app in its host
 * (HostApp) launched from SignUpActivity as the launcher would; prints the visible texts of the
 * screen it reaches and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		HostApp.startBackend();
		try {
			// launch follows the activities the sign-up screen starts, so activity may be a later
			// screen.
			Activity activity = HostApp.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SignUpActivity.class));
			View root = activity.getWindow().getDecorView();
			StringBuilder texts = new StringBuilder();
			collectTexts(root, texts);
			System.out.println("Screen: " + activity.getClass().getSimpleName() + texts);
			// The bitmap takes the decor view's laid-out size. A zero width or height would make
			// createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new android.graphics.Canvas(bitmap));
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Picture: " + png.getAbsolutePath());
		} finally {
			BackendServer.stop();
		}
	}

	private static void collectTexts(View view, StringBuilder out) {
		// isShown checks every ancestor too, so any hidden view is skipped together with its whole
		// subtree.
		if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
