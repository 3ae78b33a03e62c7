/*
 * Starts a driver whose main script uses the net, storage and timer bindings against TCP, UDP and
 * HTTP endpoints the test opens on the loopback address. It then checks the driver's log model,
 * its tick counter, a slow model and a failing model, and finally a restart. The script reports
 * what it sees by appending to the 'log' string model, so most checks read that one value through
 * log(). The sockets are bound before setDriverArgs because those saved arguments, their ports,
 * are what driver.init connects to.
 */
package com.torrenix.panoptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrenix.panoptic.driver.DriverRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Job 15: a started driver's bindings do their work; storage outlives a restart, which closes the old connections; a Lua error fails the call only. */
@RunWith(RobolectricTestRunner.class)
public class DriverBindingsTest {

	/**
	 * Each load appends "runs <stored runs> <key count>;" and then bumps the stored count, so the
	 * first load logs "runs nil 0;" and the load after a restart logs "runs 1 1;". The timer stops
	 * itself on its third tick.
	 */
	private static final String LUA = "local driver, model = require('driver'), require('model')\n"
			+ "local net, storage, timer = require('net'), require('storage'), require('timer')\n"
			+ "local log = model.StringVal('log', 'Log')\n"
			+ "local ticks = model.NumberVal('ticks', 'Ticks')\n"
			+ "local bad = model.StringVal('bad', 'Bad')\n"
			+ "bad.get = function() error('broken') end\n"
			+ "for _, m in ipairs({log, ticks, bad, model.Void('nap', 'Nap'):onchange(function() os.sleep(300) end)}) do\n"
			+ "  driver.export(m) end\n"
			+ "local function add(s) log:set(log.value .. s .. ';') end\n"
			+ "add('runs ' .. tostring(storage.get('runs')) .. ' ' .. #storage.keys())\n"
			+ "storage.set('runs', (storage.get('runs') or 0) + 1)\n"
			+ "function driver.init(tcp, udp, url, refused)\n"
			+ "  net.tcp({host = '127.0.0.1', port = refused, error = function(c, m) add('refused') end})\n"
			+ "  net.tcp({host = '127.0.0.1', port = tcp, read = function(c, d) add('tcp ' .. #d); c:write(d) end})\n"
			+ "  net.udp({host = '127.0.0.1', port = udp, connected = function(c) c:write('ping') end,\n"
			+ "    read = function(c, d) add('udp ' .. d) end})\n"
			+ "  net.http({url = url, read = function(c, body, code) add('http ' .. code .. ' ' .. body) end})\n"
			+ "  local t; t = timer.new(function() ticks:set(ticks.value + 1); if ticks.value == 3 then t.stop() end end, 10, 10)\n"
			+ "end\n";

	@Test
	public void bindingsWork() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back later through
		// getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			x.sendResponseHeaders(200, 5);
			x.getResponseBody().write("hello".getBytes());
			x.close();
		});
		http.start();
		try (ServerSocket tcp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			 DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			TestDrivers.install("bindings", TestDrivers.zip("bindings", "main.lua", LUA));
			int refused;
			// Binding a socket and closing it at once yields a port with no listener, so the
			// driver's connection to it is refused.
			try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
				refused = closed.getLocalPort();
			}
			// Ports are passed as doubles to match the number type the Lua side works with.
			Object[] args = {(double) tcp.getLocalPort(), (double) udp.getLocalPort(),
					"http://127.0.0.1:" + http.getAddress().getPort() + "/", (double) refused};
			TestDrivers.service().setDriverArgs("bindings:1", args);

			tcp.setSoTimeout(10000);
			// accept blocks until the driver's net.tcp connects, and fails after the 10 s timeout
			// set just above.
			Socket device = tcp.accept();
			byte[] bytes = {(byte) 0xff, 0, 'a'};
			device.getOutputStream().write(bytes);
			byte[] echo = new byte[3];
			// The script's read callback writes each chunk straight back, so the same three bytes,
			// a zero byte among them, must return; a single read assumes they arrive together.
			assertEquals(3, device.getInputStream().read(echo));
			assertArrayEquals(bytes, echo);

			udp.setSoTimeout(10000);
			DatagramPacket packet = new DatagramPacket(new byte[16], 16);
			// The driver's connected callback sends 'ping' first; a reply to the sender's address
			// then reaches its read callback, which logs "udp pong".
			udp.receive(packet);
			assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
			udp.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));

			DriverRuntime driver = TestDrivers.service().getDriver("bindings:1");
			// Both results arrive asynchronously, so runUntil polls for up to 30 s before the
			// other log checks run.
			assertTrue(HostApp.runUntil(() -> log(driver).contains("udp pong") && log(driver).contains("http 200 hello"), 30000));
			assertTrue(log(driver), log(driver).startsWith("runs nil 0;") && log(driver).contains("tcp 3;"));
			// a refused connection reports its error once
			assertEquals(log(driver), 1, log(driver).split("refused", -1).length - 1);
			assertTrue(HostApp.runUntil(() -> Double.valueOf(3).equals(driver.getModel("ticks").get(null)), 15000));
			// Ten or more 10 ms periods pass in this pause, so still reading 3.0 afterwards shows
			// the timer really stopped, rather than having been caught at 3 in passing.
			Thread.sleep(200);
			assertEquals(3.0, driver.getModel("ticks").get(null));

			long start = System.currentTimeMillis();
			// Setting nap runs its onchange handler, which sleeps 300 ms, so set returns only
			// after the Lua handler has finished.
			driver.getModel("nap").set(null, null);
			assertTrue(System.currentTimeMillis() - start >= 300);
			// bad's getter raises a Lua error; get yields null instead of throwing, and the log
			// read that follows shows the runtime still answers.
			assertNull(driver.getModel("bad").get(null));
			assertTrue(log(driver).contains("runs"));

			// Saved again, the driver restarts and finds what it stored.
			TestDrivers.service().setDriverArgs("bindings:1", args);
			// Saving again replaces the runtime, so the wait is for getDriver to return a
			// different object.
			assertTrue(HostApp.runUntil(() -> TestDrivers.service().getDriver("bindings:1") != driver, 15000));
			assertTrue(log(TestDrivers.service().getDriver("bindings:1")).startsWith("runs 1 1;"));
			// the stopped driver's connection is closed
			device.setSoTimeout(10000);
			// A read of -1 is end of stream: stopping the old runtime closed its TCP connection to
			// this socket.
			assertEquals(-1, device.getInputStream().read());
			device.close();
		} finally {
			// stop(0) shuts the HTTP server down without a grace period; it sits in finally so it
			// also runs when an assertion fails.
			http.stop(0);
		}
	}

	/**
	 * Reads the log model with no arguments; String.valueOf turns a null value into "null", so the
	 * string checks never hit a null.
	 */
	private static String log(DriverRuntime driver) {
		return String.valueOf(driver.getModel("log").get(null));
	}
}
