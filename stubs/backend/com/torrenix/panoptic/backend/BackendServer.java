// Stand-in for the app's backend (sign-in, devices, panels, store, purchases, inventory, encrypted downloads, long poll), state kept in memory.
package com.torrenix.panoptic.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Start: {@code java -Djava.awt.headless=true -cp <classpath> com.torrenix.panoptic.backend.BackendServer [port [data file]]},
 * or {@link #start(int)} / {@link #stop()} in process. Listens on 127.0.0.1; the app reaches it as
 * backend.example through the hosts file stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 */
public class BackendServer {

	public static final String DEFAULT_DATA = "stubs/backend/catalogue.json";
	/** How long a poll is held when nothing of the account changes. */
	public static long pollTimeoutMs = 240_000;
	public static int deviceLimit = 3;
	/** When set, a package download waits for it before the package is sent. */
	public static volatile CountDownLatch packageGate;

	private static BackendServer sRunning;

	private final Gson gson = new Gson();
	private final int mPort;
	private HttpServer mServer;
	private final ExecutorService mExecutor;
	private final JsonArray mProducts;
	private final Map<String, JsonObject> mPackages = new HashMap<>(); // catalogue key -> manifest
	private final Map<String, Map<String, byte[]>> mPackageFiles = new HashMap<>();
	private final Map<String, byte[]> mIcons = new HashMap<>();
	private final Map<String, String> mSessions = new HashMap<>(); // session -> login
	private final Map<String, Long> mSeen = new HashMap<>(); // session -> account changes its last poll answered
	private final Map<String, Account> mAccounts = new HashMap<>();
	private boolean mStopped;

	private static class Account {
		final Map<String, JsonObject> devices = new LinkedHashMap<>(); // duid -> {duid, name}
		final Map<String, String> deviceSessions = new HashMap<>(); // duid -> session
		final Map<String, JsonObject> panels = new LinkedHashMap<>(); // id -> panel with revision
		final Map<String, JsonObject> inventory = new LinkedHashMap<>(); // package id -> entry
		final Set<String> trialsTaken = new HashSet<>();
		long changes;
	}

	private static class Reply extends Exception {
		final int status;

		Reply(int status, String error) {
			super(error);
			this.status = status;
		}
	}

	private BackendServer(int port, File data) throws IOException {
		JsonObject catalogue = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		mProducts = catalogue.getAsJsonArray("products");
		for (Map.Entry<String, JsonElement> e : catalogue.getAsJsonObject("packages").entrySet()) {
			JsonObject p = e.getValue().getAsJsonObject();
			File dir = data.getAbsoluteFile().toPath().resolveSibling(p.get("dir").getAsString()).toFile();
			Map<String, byte[]> files = PackageEncoder.read(dir, p.getAsJsonObject("manifest"));
			mPackageFiles.put(e.getKey(), files);
			mPackages.put(e.getKey(), PackageEncoder.manifest(files));
		}
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		mPort = port;
		listen();
	}

	private void listen() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
	}

	/** Offline, the port is closed and its connections dropped, as when the network is down; the state stays. */
	public static synchronized void setOffline(boolean offline) throws IOException {
		if (offline) {
			sRunning.mServer.stop(0);
		} else {
			sRunning.listen();
		}
	}

	public static synchronized void start(int port) throws IOException {
		start(port, new File(DEFAULT_DATA));
	}

	public static synchronized void start(int port, File data) throws IOException {
		stop();
		sRunning = new BackendServer(port, data);
	}

	public static synchronized void stop() {
		packageGate = null;
		if (sRunning != null) {
			synchronized (sRunning) {
				sRunning.mStopped = true;
				sRunning.notifyAll();
			}
			sRunning.mServer.stop(0);
			sRunning.mExecutor.shutdownNow();
			sRunning = null;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port, new File(args.length > 1 ? args[1] : DEFAULT_DATA));
		System.out.println("backend stand-in listening on 127.0.0.1:" + port);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] seg = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
			String method = ex.getRequestMethod();
			Map<String, String> query = query(ex.getRequestURI());
			if (seg.length == 3 && seg[0].equals("store") && seg[1].equals("v2") && seg[2].equals("drivers")) {
				JsonArray list = new JsonArray();
				for (JsonElement p : mProducts) {
					JsonObject copy = p.getAsJsonObject().deepCopy();
					copy.remove("package");
					list.add(copy);
				}
				send(ex, 200, gson.toJson(list).getBytes(StandardCharsets.UTF_8), "application/json");
			} else if (seg[0].equals("api")) {
				reply(ex, 200, api(seg, method, query, ex));
			} else {
				send(ex, 200, icon(ex.getRequestURI().getPath()), "image/png");
			}
		} catch (Reply r) {
			JsonObject o = new JsonObject();
			o.addProperty("error", r.getMessage());
			reply(ex, r.status, o);
		} catch (Exception e) {
			JsonObject o = new JsonObject();
			o.addProperty("error", String.valueOf(e));
			reply(ex, 500, o);
		}
	}

	private JsonObject api(String[] seg, String method, Map<String, String> query, HttpExchange ex) throws Exception {
		JsonObject out = new JsonObject();
		if (seg.length == 2 && seg[1].equals("login") && method.equals("POST")) {
			JsonObject body = body(ex);
			String login = string(body, "login"), token = string(body, "token");
			if (login.isEmpty() || token.isEmpty()) {
				throw new Reply(401, "login and token required");
			}
			String session = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				mSessions.put(session, login);
				mAccounts.computeIfAbsent(login, l -> new Account());
			}
			out.addProperty("session", session);
			return out;
		}
		if (seg.length == 3 && seg[1].equals("logout") && method.equals("POST")) {
			synchronized (this) {
				if (mSessions.remove(seg[2]) == null) {
					throw new Reply(401, "unknown session");
				}
				notifyAll();
			}
			return out;
		}
		if (seg.length < 3) {
			throw new Reply(404, "not found");
		}
		String session = seg[1];
		String res = seg[2];
		String id = seg.length > 3 ? URLDecoder.decode(seg[3], "UTF-8") : null;
		if (res.equals("poll") && method.equals("GET")) {
			return poll(session);
		}
		JsonObject body = method.equals("POST") || method.equals("PUT") ? body(ex) : null;
		if (res.equals("inventory") && id != null && method.equals("GET")) {
			byte[] data;
			synchronized (this) {
				Account a = account(session);
				JsonObject entry = a.inventory.get(id);
				if (entry == null) {
					throw new Reply(404, "package " + id + " is not in the inventory");
				}
				data = PackageEncoder.zip(mPackageFiles.get(entry.get("package").getAsString()));
			}
			String key = query.get("key");
			if (key == null || !key.matches("[0-9a-fA-F]+")) {
				throw new Reply(400, "device key required");
			}
			CountDownLatch gate = packageGate;
			if (gate != null) {
				gate.await();
			}
			send(ex, 200, PackageEncoder.encrypt(data, key), "application/octet-stream");
			return null;
		}
		synchronized (this) {
			Account a = account(session);
			switch (res + (id == null ? "" : "/") + ":" + method) {
			case "devices:GET":
				JsonArray devices = new JsonArray();
				a.devices.values().forEach(devices::add);
				out.add("devices", devices);
				return out;
			case "devices:POST": {
				String duid = string(body, "duid");
				if (duid.isEmpty()) {
					throw new Reply(400, "duid required");
				}
				if (a.devices.containsKey(duid)) {
					bind(a, duid, session);
					throw new Reply(409, "device already registered");
				}
				if (a.devices.size() >= deviceLimit) {
					throw new Reply(406, "device limit of " + deviceLimit + " reached");
				}
				JsonObject d = new JsonObject();
				d.addProperty("duid", duid);
				d.addProperty("name", string(body, "name"));
				a.devices.put(duid, d);
				bind(a, duid, session);
				changed(a);
				return out;
			}
			case "devices/:PUT":
				if (!a.devices.containsKey(id)) {
					throw new Reply(401, "device " + id + " is no longer registered");
				}
				bind(a, id, session);
				return out;
			case "devices/:DELETE": {
				if (a.devices.remove(id) == null) {
					throw new Reply(404, "unknown device " + id);
				}
				String old = a.deviceSessions.remove(id);
				if (old != null && !old.equals(session)) {
					mSessions.remove(old);
				}
				changed(a);
				return out;
			}
			case "panels:GET": {
				JsonArray ids = new JsonArray();
				String display = query.get("display");
				for (JsonObject p : a.panels.values()) {
					if (display == null || display.equals(string(p, "display"))) {
						ids.add(p.get("id"));
					}
				}
				out.add("panels", ids);
				return out;
			}
			case "panels:POST": {
				String pid = string(body, "id");
				if (pid.isEmpty()) {
					throw new Reply(400, "panel id required");
				}
				return storePanel(a, pid, body, out);
			}
			case "panels/:PUT": {
				JsonObject p = a.panels.get(id);
				if (p == null) {
					throw new Reply(404, "unknown panel " + id);
				}
				if (!body.has("revision") || body.get("revision").getAsInt() != p.get("revision").getAsInt()) {
					throw new Reply(426, "panel " + id + " has a newer revision " + p.get("revision"));
				}
				return storePanel(a, id, body, out);
			}
			case "panels/:GET": {
				JsonObject p = a.panels.get(id);
				if (p == null) {
					throw new Reply(404, "unknown panel " + id);
				}
				if (String.valueOf(p.get("revision").getAsInt()).equals(query.get("revision"))) {
					send(ex, 304, null, null);
					return null;
				}
				return p.deepCopy();
			}
			case "panels/:DELETE":
				out.addProperty("removed", a.panels.remove(id) != null);
				changed(a);
				return out;
			case "purchases:POST":
				return purchase(a, body, out);
			case "purchases/:DELETE": {
				JsonObject entry = a.inventory.get(id);
				if (entry == null) {
					throw new Reply(404, "package " + id + " is not in the inventory");
				}
				if (!string(entry, "sku").endsWith(".trial")) {
					throw new Reply(403, "only a trial can be removed");
				}
				a.inventory.remove(id);
				changed(a);
				return out;
			}
			case "inventory:GET": {
				JsonArray packages = new JsonArray();
				for (JsonObject e : a.inventory.values()) {
					JsonObject copy = e.deepCopy();
					copy.remove("package");
					packages.add(copy);
				}
				out.add("packages", packages);
				return out;
			}
			default:
				throw new Reply(404, "not found");
			}
		}
	}

	private JsonObject storePanel(Account a, String id, JsonObject body, JsonObject out) {
		JsonObject old = a.panels.get(id);
		int revision = old == null ? 1 : old.get("revision").getAsInt() + 1;
		body.addProperty("revision", revision);
		a.panels.put(id, body);
		changed(a);
		out.addProperty("revision", revision);
		return out;
	}

	/** A free product or a trial (once per account) goes into the inventory; a paid one needs a payment this stand-in cannot verify. */
	private JsonObject purchase(Account a, JsonObject body, JsonObject out) throws Reply {
		String sku = string(body, "sku");
		JsonObject product = null;
		for (JsonElement p : mProducts) {
			if (string(p.getAsJsonObject(), "sku").equals(sku.isEmpty() ? string(body, "productId") : sku)) {
				product = p.getAsJsonObject();
			}
		}
		if (product == null) {
			throw new Reply(404, "unknown product");
		}
		boolean trial = string(product, "sku").endsWith(".trial");
		if (sku.isEmpty() || (!trial && product.get("price").getAsLong() != 0)) {
			throw new Reply(402, "payment for " + string(product, "sku") + " could not be verified");
		}
		String key = string(product, "package");
		JsonObject manifest = mPackages.get(key);
		String packageId = string(manifest, "id");
		if (trial && !a.trialsTaken.add(packageId)) {
			throw new Reply(403, "the trial of " + packageId + " was already taken");
		}
		JsonObject entry = a.inventory.get(packageId);
		if (entry == null) {
			entry = new JsonObject();
			entry.addProperty("id", packageId);
			entry.addProperty("sku", sku);
			entry.addProperty("name", manifest.has("name") ? string(manifest, "name") : string(product, "name"));
			entry.addProperty("count", 0);
			entry.addProperty("version", manifest.has("version") ? string(manifest, "version") : "1.0");
			entry.addProperty("package", key);
			a.inventory.put(packageId, entry);
		}
		entry.addProperty("count", entry.get("count").getAsInt() + 1);
		changed(a);
		out.addProperty("id", packageId);
		return out;
	}

	/**
	 * Held until something of the account changes or the poll times out; 401 once the session is gone. A change
	 * made since this session's last poll was answered answers at once.
	 */
	private synchronized JsonObject poll(String session) throws Reply, InterruptedException {
		Account a = account(session);
		long start = mSeen.getOrDefault(session, a.changes);
		long end = System.currentTimeMillis() + pollTimeoutMs;
		for (long left = pollTimeoutMs; a.changes == start && !mStopped && left > 0; left = end - System.currentTimeMillis()) {
			wait(left);
		}
		account(session);
		JsonObject out = new JsonObject();
		out.addProperty("changed", a.changes != start);
		mSeen.put(session, a.changes);
		return out;
	}

	private byte[] icon(String path) throws Exception {
		for (JsonElement e : mProducts) {
			JsonObject p = e.getAsJsonObject();
			String base = new URI(string(p, "icon")).getPath();
			if (!base.isEmpty() && path.startsWith(base) && path.endsWith(".png")) {
				synchronized (mIcons) {
					byte[] png = mIcons.get(base);
					if (png == null) {
						BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
						int rgb = Color.HSBtoRGB((base.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
						for (int y = 4; y < 44; y++) {
							for (int x = 4; x < 44; x++) {
								img.setRGB(x, y, rgb);
							}
						}
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						ImageIO.write(img, "png", bos);
						png = bos.toByteArray();
						mIcons.put(base, png);
					}
					return png;
				}
			}
		}
		throw new Reply(404, "not found");
	}

	private Account account(String session) throws Reply {
		String login = mSessions.get(session);
		if (login == null) {
			throw new Reply(401, "unknown session");
		}
		return mAccounts.get(login);
	}

	/** The device moves to this session; the session it held before ends. */
	private void bind(Account a, String duid, String session) {
		String old = a.deviceSessions.put(duid, session);
		if (old != null && !old.equals(session)) {
			mSessions.remove(old);
			notifyAll();
		}
	}

	private void changed(Account a) {
		a.changes++;
		notifyAll();
	}

	private JsonObject body(HttpExchange ex) throws Reply {
		try {
			JsonElement body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
			return body.isJsonNull() ? new JsonObject() : body.getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Reply(400, "a JSON object body is required");
		}
	}

	private static String string(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private static Map<String, String> query(URI uri) throws IOException {
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String kv : uri.getRawQuery().split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	private void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
		if (body != null) {
			body.addProperty("status", status);
			send(ex, status, gson.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, data == null ? -1 : data.length);
		if (data != null) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(data);
			}
		}
		ex.close();
	}
}
