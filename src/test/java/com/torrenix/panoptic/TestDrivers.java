package com.torrenix.panoptic;

import android.os.FileObserver;

import com.torrenix.panoptic.content.ContentObserver;
import com.torrenix.panoptic.driver.DriverRuntime;

import de.greenrobot.event.EventBus;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Driver packages for the tests: zipped from strings or from stubs/driver/example, side-loaded into the app. */
public final class TestDrivers {

	public static final String EXAMPLE = "example:1";

	/** A package zip of a manifest for id (main.lua its main) and name/content pairs. */
	public static byte[] zip(String id, String... files) throws Exception {
		return zipOf("{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"version\":\"1\",\"main\":\"main.lua\","
				+ "\"info\":[\"about.html\"]}", files);
	}

	private static byte[] zipOf(String manifest, String... files) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("manifest.json"));
			zip.write(manifest.getBytes());
			for (int i = 0; i < files.length; i += 2) {
				zip.putNextEntry(new ZipEntry(files[i]));
				zip.write(files[i + 1].getBytes("ISO-8859-1"));
			}
		}
		return bytes.toByteArray();
	}

	public static byte[] example() throws Exception {
		return zipOf(read("manifest.json"), "main.lua", read("main.lua"), "about.html", read("about.html"));
	}

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/driver/example", name)), "ISO-8859-1");
	}

	/**
	 * Signs the inventory in as SignUpActivity does, writes the package into the internal packages folder and
	 * gives the app the CLOSE_WRITE event the kernel would (Robolectric's FileObserver reports only create,
	 * modify and delete); waits until the driver service has the driver.
	 */
	public static DriverRuntime install(String name, byte[] zip) throws Exception {
		App.getInventoryManager().register();
		HostApp.runUntil(() -> EventBus.getDefault().getStickyEvent(E.InventoryRegistered.class) != null, 30000);
		File file = new File(App.getInternalDirPath(), name + ".zip");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(zip);
		}
		new ContentObserver(App.getInternalDirPath()).onEvent(FileObserver.CLOSE_WRITE, file.getName());
		String id = name + ":1";
		HostApp.runUntil(() -> service().getDriver(id) != null, 60000);
		return service().getDriver(id);
	}

	public static DriverRegistryService service() {
		return ((HostApp) RuntimeEnvironment.getApplication()).service(DriverRegistryService.class);
	}

	private TestDrivers() {
	}
}
