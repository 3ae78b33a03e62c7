/*
 * Displays a driver's package documentation in a WebView. On each resume, every file named in the
 * "infoFiles" extra is copied from the driver's package into the app cache directory, and the
 * first copy is loaded by file URL. With no files, a short styled HTML message is shown instead.
 * Any IOException during the copy closes the activity.
 */
package com.torrenix.panoptic;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import trikita.log.Log;

@SuppressWarnings("unused")
public class PackageInfoActivity extends BinderActivity {
	
	private static final String tag = "PackageInfoActivity";
	private WebView mWebView;
	
	@Override
	public void serviceConnected() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		mWebView = new WebView(this);
		setContentView(mWebView);
	}

	@Override
	public void onResumeFinished() {
		Log.d(tag, "onResumeFinished");
		
		try {
			final Intent intent = getIntent();
			ArrayList<String> files = intent.getStringArrayListExtra("infoFiles");
			if (files != null && !files.isEmpty()) {
				final String driverId = intent.getStringExtra("driverId");
				for (String filename : files) {
					File f = cacheFile(filename);
					final InputStream is = mService.getDriver(driverId).getPackage().open(filename);
					Log.d(tag, "filename " + f.getPath());
					// Creates the folders needed by nested names such as "docs/a.html" before the
					// output stream is opened.
					if (!f.getParentFile().exists()) {
						Log.d(tag, "Parent file doesn't exist. Run mkdir: " + f.getParentFile().mkdirs());
					}
					try (InputStream in = is; OutputStream os = new FileOutputStream(f)) {
						final byte[] buf = new byte[8096];
						int len;
						// Copies in 8096-byte chunks until read returns 0 or -1.
						while ((len = is.read(buf)) > 0) {
							os.write(buf, 0, len);
						}
					}
				}
				mWebView.loadUrl("file:///" + cacheFile(files.get(0)).getPath());
			} else {
				final String content = "<p>" 
						+ getString(R.string.no_package_info_text)
						+ "</p>";
				final String html = "<html><head><link rel=\"stylesheet\" href=" +
		                "\"file:///android_asset/styles.css\"></head><body>" + content + "</body></html>";
				mWebView.loadData(html, "text/html", null);
			}
		} catch (IOException e) {
			Log.d(tag, "IOException: ", e);
			finish();
		}
	}
	
	/**
	 * Resolves the name inside the canonical cache directory and throws for any path that lands
	 * outside it. With the cache at /c, "docs/a.html" gives /c/docs/a.html, while "../a.html"
	 * gives /a.html and throws. The separator added to the prefix also rejects sibling paths such
	 * as /c2/a.html.
	 */
	private File cacheFile(String filename) throws IOException {
		final File base = getCacheDir().getCanonicalFile();
		final File f = new File(base, filename).getCanonicalFile();
		if (!f.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Info file is outside the cache directory: " + filename);
		}
		return f;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if(item.getItemId() == android.R.id.home) {
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
