/*
 * Builds a DriverRuntime straight from a temporary zip, without going through the driver service,
 * and checks rules that driver scripts depend on. Each test passes the main.lua text, and any
 * extra files, to runtime(). It then reads the exported models by name. Only the timer test has to
 * poll; the other tests read their models as soon as the runtime has been built.
 */
package com.torrenix.panoptic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrenix.panoptic.content.ZipPackage;
import com.torrenix.panoptic.driver.DriverRuntime;
import com.torrenix.panoptic.driver.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules drivers rest on: require, strings (gmatch past an empty match), argument numbering, the pcall error path, callable tables in timer.new. */
@RunWith(RobolectricTestRunner.class)
public class DriverRulesTest {

	/**
	 * Packs main.lua first, then the name and content pairs given in files, into a temporary zip,
	 * so files must have an even length. Models are read right after construction, so building the
	 * runtime already runs main.lua.
	 */
	private static DriverRuntime runtime(String main, String... files) throws Exception {
		File zip = File.createTempFile("driver", ".zip");
		String[] all = new String[files.length + 2];
		all[0] = "main.lua";
		all[1] = main;
		System.arraycopy(files, 0, all, 2, files.length);
		Files.write(zip.toPath(), TestDrivers.zip("rules", all));
		return new DriverRuntime(RuntimeEnvironment.getApplication(), new ZipPackage(zip));
	}

	@Test
	public void requireFindsThePackageFirstThenLuaSources() throws Exception {
		// util resolves to the package's util.lua and eventbus to a Lua source outside the
		// package; obj:emit then runs the handler, which sets out to 'ab' twice over. The break
		// after nine matches stops a gmatch that never advances past an empty match, and the
		// assert requires exactly three matches.
		DriverRuntime rt = runtime("local driver, model = require('driver'), require('model')\n"
				+ "local util, bus = require('util'), require('eventbus')\n"
				+ "local obj = {}\n"
				+ "bus(obj)\n"
				+ "local out = model.StringVal('out', 'Out')\n"
				+ "obj:on('x', function(v) out:set(util.twice(v)) end)\n"
				+ "driver.export(out)\n"
				+ "driver.export(model.StringVal('text', 'Text'):withdefault(('%5s|%-3s|%.1s'):format(('gr\\252n'):upper(), 'ab', 'xyz')))\n"
				+ "local n = 0; for w in ('a,b'):gmatch('%a*') do n = n + 1; if n > 9 then break end end\n"
				+ "assert(require('util') == util and require('nothing') == nil and n == 3)\n"
				+ "obj:emit('x', 'ab')\n",
				"util.lua", "return {twice = function(s) return s .. s end}");
		assertEquals("abab", rt.getModel("out").get(null));
		// %5s left-pads the upper-cased five-character word to width 5, which adds nothing, plus
		// the leading space in the expected text; %-3s right-pads 'ab' to "ab "; %.1s keeps only
		// the "x" of 'xyz'.
		assertEquals(" GRÜN|ab |x", rt.getModel("text").get(null));
	}

	@Test
	public void argumentsKeepTheirPositions() throws Exception {
		DriverRuntime rt = runtime("local driver, model = require('driver'), require('model')\n"
				+ "local echo = model.StringVal('echo', 'Echo'):withargs(model.StringArg('A'), model.StringArg('B'))\n"
				+ "echo.get = function(self, a, b) return a .. '-' .. b end\n"
				+ "driver.export(echo)\n"
				+ "function driver.init(x, y) driver.notify('echo', false, x, y) end\n");
		Model echo = rt.getModel("echo");
		assertEquals(2, echo.getArgs().size());
		// The array's positions map in order onto the getter's a and b, so "p" and "q" give "p-q".
		assertEquals("p-q", echo.get(new Object[]{"p", "q"}));
		BlockingQueue<Object> seen = new ArrayBlockingQueue<>(2);
		// The watcher is registered for the arguments ("x", "y"); each value it receives is queued
		// for the poll below.
		echo.watch(new Model.Listener() {
			@Override
			public void onValueChange(Model m, Object value) {
				seen.add(value);
			}

			@Override
			public void onStateChange(Model m, boolean enabled, boolean visible) {
			}
		}, new Object[]{"x", "y"});
		// init calls driver.notify for echo with the same two arguments, which has to deliver the
		// getter's "x-y" to the watcher; poll waits up to 5 s for it.
		rt.init(new Object[]{"x", "y"});
		assertEquals("x-y", seen.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void anErrorInMainFailsTheLoadAndLeavesTheRuntimeUsable() throws Exception {
		// pcall catches the first error, so 'before' gets the message "inner". The uncaught
		// error('outer') then ends main, so 'after' is never exported, yet 'before' still answers.
		DriverRuntime rt = runtime("local driver, model = require('driver'), require('model')\n"
				+ "local ok, msg = pcall(error, 'inner')\n"
				+ "driver.export(model.StringVal('before', 'Before'):withdefault(ok and 'not caught' or msg))\n"
				+ "error('outer')\n"
				+ "driver.export(model.StringVal('after', 'After'))\n");
		assertEquals("inner", rt.getModel("before").get(null));
		assertNull(rt.getModel("after"));
	}

	@Test
	public void timerCallsACallableTableWithItself() throws Exception {
		// The assert requires timer.new to reject a plain table that has no __call. cb has a
		// __call, so it is accepted, and the timer calls it with cb as self, which sets out to its
		// name.
		DriverRuntime rt = runtime("local driver, model, timer = require('driver'), require('model'), require('timer')\n"
				+ "local out = model.StringVal('out', 'Out')\n"
				+ "driver.export(out)\n"
				+ "local cb = setmetatable({name = 'table'}, {__call = function(self) out:set(self.name) end})\n"
				+ "assert(not pcall(timer.new, {}, 10))\n"
				+ "timer.new(cb, 10)\n");
		// The timer fires asynchronously after 10 ms, so the value is polled for up to 15 s.
		assertTrue(HostApp.runUntil(() -> "table".equals(rt.getModel("out").get(null)), 15000));
	}
}
