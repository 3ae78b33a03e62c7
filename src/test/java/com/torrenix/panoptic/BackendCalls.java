package com.torrenix.panoptic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A test's own calls to the backend stand-in, to set up or look at its state. */
public class BackendCalls {

	public static JsonObject call(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream is = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return JsonParser.parseString(new String(is.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** A session of the device's account, as another device of it would open. */
	public static String session() throws Exception {
		return call("POST", "/api/login", "{\"login\":\"" + HostApp.ACCOUNT + "\",\"token\":\"t\",\"provider\":\"google\"}")
				.get("session").getAsString();
	}
}
