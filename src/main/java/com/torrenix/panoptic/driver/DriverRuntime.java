/*
 * Runs one driver package's Lua code in a Kahlua interpreter and gives that code Java bindings for
 * require, model registration, timers, preference storage, os extensions and HTTP, TCP and UDP
 * networking. The public entry points (callMethod, loadStream, callClosure) hand their work to a
 * single scheduled executor thread and wait for it. A call made on that thread runs inline
 * instead, because the thread cannot wait on a task queued behind itself. Timers are scheduled on
 * that same executor. Network tasks run on a separate, growable I/O pool and report back to Lua
 * through callMethod. shutdown stops both executors and closes every socket that is still tracked.
 */
package com.torrenix.panoptic.driver;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrenix.panoptic.content.Package;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import se.krka.kahlua.luaj.compiler.LuaCompiler;
import se.krka.kahlua.stdlib.BaseLib;
import se.krka.kahlua.stdlib.CoroutineLib;
import se.krka.kahlua.stdlib.MathLib;
import se.krka.kahlua.stdlib.OsLib;
import se.krka.kahlua.stdlib.RandomLib;
import se.krka.kahlua.stdlib.StringLib;
import se.krka.kahlua.stdlib.TableLib;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableImpl;
import se.krka.kahlua.vm.KahluaTableIterator;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.KahluaUtil;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Platform;

/**
 * Implements Kahlua's Platform, so the VM calls back here for pow and to create tables and
 * environments. Each instance owns one Lua state, one package, and the models and args that
 * package registers.
 */
public class DriverRuntime implements Platform {

    public static final String tag = DriverRuntime.class.getSimpleName();

    /**
     * Holds two kinds of static methods. The installers take the runtime and an environment table
     * and fill package.loaded with binding tables. The int-returning methods follow the
     * JavaFunction convention: they return how many values they pushed onto the call frame.
     */
    public static final class Bindings {


        /**
         * Has the same shape as JavaFunction.call, but it may throw checked exceptions;
         * unsafe(...) turns those into unchecked ones.
         */
        interface UnsafeJavaFunction {
            int call(LuaCallFrame callFrame, int nargs) throws Exception;
        }


        /**
         * Lets binding code that throws checked exceptions (sleep, sockets, HTTP) be installed
         * wherever Lua expects a plain JavaFunction.
         */
        private static JavaFunction unsafe(UnsafeJavaFunction fn) {
            return DriverRuntimeBindingsUnsafeFunction.factory(fn);
        }

        /**
         * Prints the stack trace and rethrows the exception wrapped in a RuntimeException, so a
         * checked failure reaches the Lua thread as an unchecked error instead of being lost.
         */
        static int unsafe(UnsafeJavaFunction fn, LuaCallFrame callFrame, int nArguments) {
            try {
                return fn.call(callFrame, nArguments);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        /**
         * The method implements simple require() that loads modules
         * from the driver package, falling back to the built-in Lua sources.
         */
        public static void require(DriverRuntime rt, KahluaTable env) {
            // Stores the same function both as package.loaded.require and as the global require,
            // so either lookup finds it.
            JavaFunction fn = DriverRuntimeBindingsRequireFunction.factory(rt, env);
            packageLoaded(rt, env).rawset("require", fn);
            env.rawset("require", fn);
        }

        /**
         * Looks up the module in package.loaded first, then in "<module>.lua" inside the driver
         * package, then in the built-in LuaSources. For require("json") it checks loaded.json,
         * then opens json.lua, then looks for FILES["json"]. If all three miss, it pushes nothing
         * and Lua sees nil.
         */
        static int require(DriverRuntime rt, KahluaTable env, LuaCallFrame callFrame, int nArguments) {
            String module = KahluaUtil.getStringArg(callFrame, 1, "require");
            // A module whose chunk returned nil leaves no usable cache entry, because a null here
            // counts as absent, so that module is loaded and run again on every require.
            if (packageLoaded(rt, env).rawget(module) != null) {
                callFrame.push(packageLoaded(rt, env).rawget(module));
                return 1;
            }
            InputStream is;
            try {
                is = rt.getPackage().open(module + ".lua");
                // The package may return null instead of throwing; turning null into an
                // IOException sends it down the same built-in fallback path.
                if (is == null) {
                    throw new IOException("Required file was not found in the package");
                }
            } catch (IOException e) {
                // Built-in sources are converted to bytes with the platform default charset before
                // they are compiled.
                if (LuaSources.FILES.get(module) != null) {
                    is = new ByteArrayInputStream(LuaSources.FILES.get(module).getBytes());
                } else {
                    // Returning zero pushes no value, so a missing module yields nil instead of
                    // raising an error.
                    return 0;
                }
            }
            // try-with-resources closes the stream after compiling, whether it came from the
            // package or from the built-in text.
            try (InputStream in = is) {
                // Compiles against the caller's environment, so globals defined at the module's
                // top level land in the requiring code's environment.
                LuaClosure closure = LuaCompiler.loadis(is, module, callFrame.getEnvironment());
                // Runs the module chunk synchronously on the current Lua thread; the returned
                // object becomes the module's value.
                Object res = callFrame.getThread().call(closure, null, null, null);
                // The result is cached before it is pushed, so the next require of the same name
                // is served by the lookup above without running the chunk again.
                packageLoaded(rt, env).rawset(module, res);
                callFrame.push(res);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return 1;
        }

        /**
         * Builds the driver table inside package.loaded, so require("driver") returns it from the
         * cache. export and arg are wrapped with unsafe because they may throw; notify is not.
         */
        public static void driver(final DriverRuntime rt, KahluaTable env) {
            KahluaTable driver = rt.newTable();
            packageLoaded(rt, env).rawset("driver", driver);
            driver.rawset("id", rt.getPackage().getId());
            driver.rawset("notify", DriverRuntimeBindingsDriverNotify.factory(rt));
            driver.rawset("export", unsafe(DriverRuntimeBindingsDriverExport.factory(rt)));
            driver.rawset("arg", unsafe(DriverRuntimeBindingsDriverArg.factory(rt)));
        }

        /**
         * Lua arguments are the model id, a value-modified flag, then any extra values. Example:
         * notify("vol", false, 5) has three arguments, giving selfArgs = [model.table, 5] and args
         * = [5]. The model's getter is called with selfArgs and its result is passed on. When the
         * flag is true, the getter is skipped and the table's enabled and shown fields are sent
         * instead.
         */
        static int driverNotify(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) {
            Model model = rt.mModels.get(KahluaUtil.getStringArg(callFrame, 1, "driver.notify"));
            boolean isValueModified = KahluaUtil.boolEval(KahluaUtil.getArg(callFrame, 2, "driver.notify"));
            Object[] args = null;
            Object[] selfArgs = new Object[callFrame.nArguments - 1];
            // Slot zero carries the model's table so the getter receives it as self; the extra Lua
            // arguments fill the slots after it.
            selfArgs[0] = model.table;
            // With only the id and the flag, args stays null and selfArgs holds just the table.
            if (callFrame.nArguments > 2) {
                args = new Object[callFrame.nArguments - 2];
                // Index i counts from the first extra argument, so it lands at i - 2 in args and
                // at i - 1 in selfArgs, after the self slot.
                for (int i = 2; i < callFrame.nArguments; i++) {
                    args[i - 2] = callFrame.get(i);
                    selfArgs[i - 1] = callFrame.get(i);
                }
            }
            if (isValueModified) {
                boolean enabled = KahluaUtil.boolEval(model.table.rawget("enabled"));
                boolean shown = KahluaUtil.boolEval(model.table.rawget("shown"));
                model.notify(enabled, shown, args);
            } else {
                model.notify(callFrame.getThread().call(model.getter, selfArgs), args);
            }
            return 0;
        }

        /**
         * Wraps the first argument, which must be a table or the cast fails, as an exported Model.
         * The model is stored under its id; a second export with the same id replaces the first
         * but keeps its original position in the map.
         */
        static int driverExport(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) throws Exception {
            Model model = new Model(rt, (KahluaTable)callFrame.get(0), true);
            rt.mModels.put(model.getId(), model);
            return 0;
        }

        /**
         * Builds a Model with the flag false and appends it to the argument list in call order;
         * duplicates are kept.
         */
        static int driverArg(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) throws Exception {
            Model model = new Model(rt, (KahluaTable)callFrame.get(0), false);
            rt.mArgs.add(model);
            return 0;
        }

        /**
         * setupEnvironment passes mExecutor here, so timer callbacks run on the same thread as
         * every other Lua call.
         */
        public static void timer(final DriverRuntime rt, KahluaTable env, ScheduledExecutorService executor) {
            KahluaTable t = rt.newTable();
            packageLoaded(rt, env).rawset("timer", t);
            t.rawset("new", DriverRuntimeBindingsTimerNew.factory(rt, executor));
        }

        /**
         * For a plain function, selfobj is null; for a callable table, it is the table itself,
         * passed as the __call self.
         */
        static void timerCallback(KahluaThread state, Object cb, Object selfobj) {
            state.call(cb, new Object[]{selfobj});
        }

        /**
         * cancel(true) interrupts a callback that is already running and prevents any further
         * runs, including later periodic ones.
         */
        static int timerStop(ScheduledFuture future, LuaCallFrame frame, int nargs) {
            future.cancel(true);
            return 0;
        }

        /**
         * Takes a callback, a delay in milliseconds and an optional period. Both numbers are
         * rounded: timer.new(f, 1000.4, 250) first runs f after 1000 ms and then every 250 ms.
         * Without a period the callback runs once. The returned table exposes stop.
         */
        static int timerNew(DriverRuntime rt, ScheduledExecutorService executor, LuaCallFrame callFrame, int nArguments) {
            Object cb = KahluaUtil.getArg(callFrame, 1, "timer.new");
            Double delay = KahluaUtil.getNumberArg(callFrame, 2, "timer.new");
            Double period = KahluaUtil.getOptionalNumberArg(callFrame, 3);
            if (!(cb instanceof JavaFunction) &&
                !(cb instanceof LuaClosure) &&
                !(cb instanceof KahluaTable)) {
                throw new RuntimeException("timer.new: callback expected: " + cb);
            }
            KahluaTable timer = rt.newTable();
            KahluaThread state = callFrame.getThread();
            Object selfobj = null;
            // For a callable table, the real function is its metatable's __call, and the table is
            // kept as the self argument for each run.
            if (cb instanceof KahluaTable) {
                KahluaTable meta = (KahluaTable) state.getmetatable(cb, true);
                if (meta == null) {
                    throw new RuntimeException("callable table doesn't have a metatable");
                }
                selfobj = cb;
                cb = meta.rawget("__call");
                if (cb == null || (!(cb instanceof LuaClosure) && !(cb instanceof JavaFunction))) {
                    throw new RuntimeException("callable table is lacking __call method");
                }
            }
            Runnable r = DriverRuntimeBindingsTimerCallback.factory(state, cb, selfobj);
            ScheduledFuture future;
            // With scheduleAtFixedRate, a callback that throws suppresses every later run, and a
            // period that rounds to zero or below makes scheduling fail with
            // IllegalArgumentException.
            if (period != null) {
                future = executor.scheduleAtFixedRate(
                        r, Math.round(delay), Math.round(period), TimeUnit.MILLISECONDS);
            } else {
                future = executor.schedule(
                        r, Math.round(delay), TimeUnit.MILLISECONDS);
            }
            timer.rawset("stop", DriverRuntimeBindingsTimerStop.factory(future));
            callFrame.push(timer);
            return 1;
        }

        /**
         * Adds exit and sleep to the existing os table, so this must run after OsLib.register has
         * created that table.
         */
        public static void osext(final DriverRuntime rt, KahluaTable env) {
            ((KahluaTable)env.rawget("os")).rawset("exit", DriverRuntimeBindingsOsExit.factory(rt));
            ((KahluaTable)env.rawget("os")).rawset("sleep", unsafe(DriverRuntimeBindingsOsSleep.factory()));
        }

        /**
         * Shuts down the runtime's executors and sockets, not the process. mRunning is left
         * unchanged; only exit() clears it.
         */
        static int osExit(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) {
            rt.shutdown();
            return 0;
        }

        static int osSleep(LuaCallFrame callFrame, int nArguments) throws Exception {
            // Blocks the calling thread, which for Lua code is the single executor thread, so
            // timers and queued calls wait until the sleep ends. The argument is rounded to whole
            // milliseconds.
            Thread.sleep(Math.round(KahluaUtil.getNumberArg(callFrame, 1, "os.sleep")));
            return 0;
        }

        /**
         * Installs get, set and keys under package.loaded.storage. All three read the
         * package-private preferences file.
         */
        public static void storage(final DriverRuntime rt, KahluaTable env) {
            KahluaTable storage = rt.newTable();
            packageLoaded(rt, env).rawset("storage", storage);
            storage.rawset("get", DriverRuntimeBindingsStorageGet.factory(rt));
            storage.rawset("set", DriverRuntimeBindingsStorageSet.factory(rt));
            storage.rawset("keys", DriverRuntimeBindingsStorageKeys.factory(rt));
        }

        static int storageGet(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) {
            // Each driver gets its own private preferences file named by its package id.
            SharedPreferences prefs = rt.getContext().getSharedPreferences(rt.getPackage().getId(), Context.MODE_PRIVATE);
            String k = KahluaUtil.rawTostring(callFrame.get(0));
            // Reading through getAll() lets the stored value's type be found without knowing it in
            // advance.
            Map<String, ?> all = prefs.getAll();
            if (all.containsKey(k)) {
                Object v = all.get(k);
                if (v instanceof Number) {
                    // Stored numbers are floats; they are widened to double because every Lua
                    // number is a double.
                    callFrame.push(((Number)v).doubleValue());
                } else {
                    callFrame.push(v);
                }
            } else {
                callFrame.push(null);
            }
            return 1;
        }

        /**
         * Numbers are written as float, so most fractions and integers above 2^24 read back
         * rounded, for example 16777217 comes back as 16777216. A nil value deletes the key. Any
         * other non-boolean value is stored as its toString() text.
         */
        static int storageSet(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) {
            SharedPreferences.Editor editor = rt.getContext().getSharedPreferences(rt.getPackage().getId(), Context.MODE_PRIVATE).edit();
            String k = KahluaUtil.rawTostring(callFrame.get(0));
            Object v = callFrame.get(1);
            if (v instanceof Number) {
                editor.putFloat(k, ((Number)v).floatValue());
            } else if (v instanceof Boolean) {
                editor.putBoolean(k, (Boolean)v);
            } else if (v == null) {
                editor.remove(k);
            } else {
                editor.putString(k, v.toString());
            }
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            editor.apply();
            return 0;
        }

        /**
         * Returns a 1-based sequence of every stored key. len() + 1 appends each key to the end.
         * The order follows getAll()'s map iteration, which has no defined order.
         */
        static int storageKeys(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) {
            SharedPreferences prefs = rt.getContext().getSharedPreferences(rt.getPackage().getId(), Context.MODE_PRIVATE);
            KahluaTable t = rt.newTable();
            for (String key : prefs.getAll().keySet()) {
                t.rawset(t.len() + 1, key);
            }
            callFrame.push(t);
            return 1;
        }

        /**
         * Each of http, tcp and udp takes a table of options and callbacks and returns a
         * connection table at once; results arrive later through methods on the options table.
         */
        public static void net(final DriverRuntime rt, KahluaTable env) {
            KahluaTable net = rt.newTable();
            packageLoaded(rt, env).rawset("net", net);
            net.rawset("http", netHttp(rt, env));
            net.rawset("tcp", netTcpConnect(rt, env));
            net.rawset("udp", netUdpConnect(rt, env));
        }

        private static JavaFunction netHttp(final DriverRuntime rt, KahluaTable env) {
            return unsafe(DriverRuntimeBindingsNetHttp.factory(rt));
            
        }

        /**
         * Runs on an I/O thread, where execute() blocks until the response arrives. A non-success
         * status first calls error with the raw int code, and then read is still called with the
         * body. Each header name maps to the Java list of its values.
         */
        static Object httpRequest(Call call, DriverRuntime rt, KahluaTable t, KahluaTable connection) throws Exception {
            Response response = call.execute();
            if (!response.isSuccessful()) {
                rt.callMethod(t, "error", connection, response.code());
            }
            String responseBody = response.body().string();
            Headers headers = response.headers();
            KahluaTable headersTable = rt.newTable();
            for (String s: headers.names()) {
                headersTable.rawset(s, headers.values(s));
            }
            // callMethod waits until the Lua handler has finished, so this I/O thread stays
            // blocked while read runs.
            rt.callMethod(t, "read", connection, responseBody, new Double(response.code()), headersTable);
            return null;
        }

        /**
         * Cancelling both the future and the OkHttp call means an execute() already blocked in the
         * network also aborts, not just a task still waiting to start.
         */
        static int httpCancel(Future future, Call call, LuaCallFrame f, int n) {
            future.cancel(true);
            call.cancel();
            return 0;
        }

        /**
         * Reads url (required), method (default GET), body, mime (default application/json when a
         * body is given) and headers from the table. The request is submitted to the I/O pool, and
         * a connection table with cancel is returned at once.
         */
        static int netHttp(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) throws Exception {
            if (callFrame.get(0) == null || !(callFrame.get(0) instanceof KahluaTable)) {
                throw new RuntimeException("bad argument #0 to 'net.http' (table expected, got " +
                    KahluaUtil.type(callFrame.get(0)) + ")");
            }
            KahluaTable t = (KahluaTable) callFrame.get(0);
            // tableGet goes through metatables, so option fields may be inherited through __index.
            String url = KahluaUtil.rawTostring(callFrame.getThread().tableGet(t, "url"));
            if (url == null) {
                throw new RuntimeException("URL must be defined");
            }
            KahluaTable connection = rt.newTable();
            String method = KahluaUtil.rawTostring(callFrame.getThread().tableGet(t, "method"));
            if (method == null) {
                method = "GET";
            }
            String body = KahluaUtil.rawTostring(callFrame.getThread().tableGet(t, "body"));
            String mime = KahluaUtil.rawTostring(callFrame.getThread().tableGet(t, "mime"));
            // A missing mime is only filled in when there is a body to describe.
            if (body != null && mime == null) {
                mime = "application/json";
            }

            OkHttpClient client = new OkHttpClient();
            ExecutorService svc = rt.getIOExecutorService();

            Request.Builder requestBuilder = new Request.Builder().url(url);
            if (body != null) {
                requestBuilder = requestBuilder.method(method, RequestBody.create(MediaType.parse(mime), body));
            } else {
                requestBuilder = requestBuilder.method(method, null);
            }

            Object headersObj = callFrame.getThread().tableGet(t, "headers");
            if (headersObj != null && headersObj instanceof KahluaTable) {
                KahluaTable headers = (KahluaTable) headersObj;
                KahluaTableIterator iterator = headers.iterator();
                while (iterator.advance()) {
                    // Keys and values are converted with toString(), so a numeric value 5 is sent
                    // as the text "5.0".
                    requestBuilder.addHeader(iterator.getKey().toString(), iterator.getValue().toString());
                }
            }
            final Call call = client.newCall(requestBuilder.build());

            // The task needs the option table for its callbacks and the connection table as their
            // first argument.
            final Future<?> future = svc.submit(DriverRuntimeBindingsHttpRequestTask.factory(call, rt, t, connection));
            connection.rawset("cancel", unsafe(DriverRuntimeBindingsHttpCancelFunction.factory(future, call)));
            callFrame.push(connection);
            return 1;
        }

        private static JavaFunction netTcpConnect(final DriverRuntime rt, KahluaTable env) {
            return unsafe(DriverRuntimeBindingsNetTcpConnect.factory(rt));
        }

        /**
         * Connects without an explicit timeout, then reports connected. A SocketException is
         * reported as an error only while the socket is still open, so a close() during the
         * connect stays silent. Other exceptions propagate without a callback but still fail the
         * connect future.
         */
        static Object tcpConnect(Socket socket, String host, Double port, DriverRuntime rt, KahluaTable t, KahluaTable connection) throws Exception {
            try {
                socket.connect(new InetSocketAddress(host, port.intValue()));
                rt.callMethod(t, "connected", connection);
            } catch (SocketException e) {
                if (!socket.isClosed()) {
                    rt.callMethod(t, "error", connection, e.getMessage());
                }
                // A failed connect closes the socket, and its failure ends the runner and the
                // reader, which wait for it.
                socket.close();
                throw e;
            }
            return null;
        }

        /**
         * Drains this connection's write queue once the connect future completes; see awaitFuture.
         */
        static Object tcpRunner(Future connect, BlockingQueue queue) throws Exception {
            return awaitFuture(connect, queue);
        }

        /**
         * Waits for connect, then reads into an 8096-byte buffer until end of stream or close.
         * Bytes are decoded as ISO-8859-1, so each byte becomes exactly one char and Lua receives
         * the raw bytes unchanged.
         */
        static Object tcpReader(Future connect, Socket socket, Future runner, DriverRuntime rt, KahluaTable t, KahluaTable connection) {
            try {
                connect.get(); // Wait until connection

                byte[] buf = new byte[8096];
                while (!socket.isClosed()) {
                    int n = socket.getInputStream().read(buf);
                    // At end of stream it stops the writer, closes the socket and reports closed,
                    // in that order.
                    if (n == -1) {
                        runner.cancel(true);
                        socket.close();
                        rt.callMethod(t, "closed", connection);
                        break;
                    }
                    rt.callMethod(t, "read", connection, new String(buf, 0, n, "ISO-8859-1"));
                }
            } catch (Exception e) {
                // Errors caused by a deliberate close, or by a failed connect that closed the
                // socket, are not reported.
                if (!socket.isClosed()) {
                    rt.callMethod(t, "error", connection, e.getMessage());
                }
            }
            return null;
        }

        /**
         * Runs on the runner thread, so all writes on one connection go out one at a time in the
         * order they were queued.
         */
        static void tcpSend(Socket socket, byte[] buf, DriverRuntime rt, KahluaTable t, KahluaTable connection) {
            try {
                socket.getOutputStream().write(buf);
            } catch (IOException e) {
                rt.callMethod(t, "error", connection, e.getMessage());
            }
        }

        /**
         * The data is argument two because Lua calls conn:write(data) with the connection as the
         * first argument. Writes go into an unbounded queue, so the Lua thread never blocks on the
         * socket, and data written before the connect finishes waits in the queue.
         */
        static int tcpWrite(BlockingQueue queue, Socket socket, DriverRuntime rt, KahluaTable t, KahluaTable connection, LuaCallFrame f, int n) throws Exception {
            byte[] buf = KahluaUtil.getStringArg(f, 2, "net.tcp:write").getBytes("ISO-8859-1");
            queue.put(DriverRuntimeBindingsTcpSendTask.factory(socket, buf, rt, t, connection));
            return 0;
        }

        /**
         * Cancels all three tasks and closes the socket, which unblocks a read still waiting on
         * it, then reports closed. The socket is typed Closeable so UDP can reuse this method.
         */
        static int tcpClose(Future connect, Future runner, Future reader, Closeable socket, DriverRuntime rt, KahluaTable t, KahluaTable connection, LuaCallFrame f, int n) throws Exception {
            connect.cancel(true);
            runner.cancel(true);
            reader.cancel(true);
            socket.close();
            rt.callMethod(t, "closed", connection);
            return 0;
        }

        /**
         * Requires host and port. It starts three I/O tasks: one to connect, one to run writes,
         * and one to read. Callbacks are looked up on the option table and receive the connection
         * table first, for example read(conn, data). The runner and reader block for the whole
         * life of the connection, which is why the I/O pool has no thread limit.
         */
        static int netTcpConnect(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) throws Exception {
            if (callFrame.get(0) == null || !(callFrame.get(0) instanceof KahluaTable)) {
                throw new RuntimeException("bad argument #0 to 'net.tcp' (table expected, got " +
                    KahluaUtil.type(callFrame.get(0)) + ")");
            }
            KahluaTable t = (KahluaTable) callFrame.get(0);
            String host = KahluaUtil.rawTostring(callFrame.getThread().tableGet(t, "host"));
            Double port = KahluaUtil.rawTonumber(callFrame.getThread().tableGet(t, "port"));
            if (host == null || port == null) {
                throw new RuntimeException("Both, host and port must be defined: host=" + host + ", port=" + port);
            }
            BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

            KahluaTable connection = rt.newTable();
            final Socket socket = new Socket();
            // Registering the socket lets shutdown() close it even if Lua never calls close.
            rt.mSockets.add(socket);

            ExecutorService svc = rt.getIOExecutorService();

            final Future<?> connect = svc.submit(DriverRuntimeBindingsTcpConnectTask.factory(socket, host, port, rt, t, connection));

            final Future<?> runner = svc.submit(DriverRuntimeBindingsTcpRunnerTask.factory(connect, queue));

            final Future<?> reader = svc.submit(DriverRuntimeBindingsTcpReaderTask.factory(connect, socket, runner, rt, t, connection));

            connection.rawset("write", unsafe(DriverRuntimeBindingsTcpWriteFunction.factory(queue, socket, rt, t, connection)));
            connection.rawset("close", unsafe(DriverRuntimeBindingsTcpCloseFunction.factory(connect, runner, reader, socket, rt, t, connection)));
            callFrame.push(connection);
            return 1;
        }

        private static JavaFunction netUdpConnect(final DriverRuntime rt, KahluaTable env) {
            return unsafe(DriverRuntimeBindingsNetUdpConnect.factory(rt));
        }

        static Object udpConnectTask(String localAddr, Double localPort, MulticastSocket socket, String remoteAddr, Double remotePort, String group, boolean loopback, boolean reuseAddr, DriverRuntime rt, KahluaTable t, KahluaTable connection) throws Exception {
            try {
                String bindAddr = localAddr;
                if (bindAddr != null || localPort != null) {
                    bindAddr = bindAddr == null ? "0.0.0.0" : bindAddr;
                    socket.bind(new InetSocketAddress(bindAddr, localPort != null ? localPort.intValue() : 0));
                }
                if (remoteAddr != null && remotePort != null) {
                    socket.connect(new InetSocketAddress(remoteAddr, remotePort.intValue()));
                }
                if (group != null) {
                    socket.joinGroup(InetAddress.getByName(group));
                }
                // setLoopbackMode takes "disable", so a requested loopback passes false.
                socket.setLoopbackMode(!loopback);
                socket.setReuseAddress(reuseAddr);

                rt.callMethod(t, "connected", connection);
            } catch (SocketException e) {
                e.printStackTrace();
                if (!socket.isClosed()) {
                    rt.callMethod(t, "error", connection, e.getMessage());
                }
            }
            return null;
        }

        /**
         * Waits for the future, which throws and ends this task if the connect failed. It then
         * runs queued tasks one at a time forever. The loop ends only when cancellation interrupts
         * take() or a task throws.
         */
        static Object awaitFuture(Future future, BlockingQueue<Object> queue) throws Exception {
            future.get();
            while (true) {
                ((Runnable) queue.take()).run();
            }
        }

        /**
         * Waits for connect, then receives datagrams into one packet whose buffer is the socket's
         * receive-buffer size. Each datagram is passed to read with its ISO-8859-1 text, the
         * sender's address, and the sender's port as a double.
         */
        static Object udpReader(Future connect, MulticastSocket socket, DriverRuntime rt, KahluaTable t, KahluaTable connection) {
            try {
                connect.get(); // Wait until connection
                byte[] buf = new byte[socket.getReceiveBufferSize()];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                while (true) {
                    socket.receive(p);
                    rt.callMethod(t, "read", connection,
                        new String(p.getData(), p.getOffset(), p.getLength(), "ISO-8859-1"),
                        p.getAddress().getHostAddress(), new Double(p.getPort())
                    );
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    rt.callMethod(t, "error", connection, e.getMessage());
                }
            }
            return null;
        }

        static void udpSend(MulticastSocket socket, DatagramPacket p, DriverRuntime rt, KahluaTable t, KahluaTable connection) {
            try {
                socket.send(p);
            } catch (IOException e) {
                rt.callMethod(t, "error", connection, e.getMessage());
            }
        }

        /**
         * Arguments after self are the data, then an optional host and port. Only when both are
         * given does the packet get its own destination; otherwise it relies on the peer set at
         * connect.
         */
        static int udpWrite(BlockingQueue<Object> queue, MulticastSocket socket, DriverRuntime rt, KahluaTable t, KahluaTable connection, LuaCallFrame f, int n) throws Exception {
            String s = KahluaUtil.getStringArg(f, 2, "net.udp:write");
            String host = KahluaUtil.getOptionalStringArg(f, 3);
            Double port = KahluaUtil.getOptionalNumberArg(f, 4);
            byte[] bytes = s.getBytes("ISO-8859-1");
            DatagramPacket p = new DatagramPacket(bytes, bytes.length);
            if (host != null && port != null) {
                p.setSocketAddress(new InetSocketAddress(host, port.intValue()));
            }
            queue.put(DriverRuntimeBindingsUdpSendTask.factory(socket, p, rt, t, connection));
            return 0;
        }

        /**
         * Group membership is set only from the group option at connect time.
         */
        static int udpJoin(LuaCallFrame f, int n) {
            // No-op
            return 0;
        }

        static int udpLeave(LuaCallFrame f, int n) {
            // No-op
            return 0;
        }

        /** Closes as net.tcp's close does. */
        static int udpClose(Future connect, Future runner, Future reader, MulticastSocket socket, DriverRuntime rt, KahluaTable t, KahluaTable connection, LuaCallFrame f, int n) throws Exception {
            return tcpClose(connect, runner, reader, socket, rt, t, connection, f, n);
        }

        /**
         * Reads localhost, localport, host, port, group, reuseaddr and loopback from the table. It
         * builds the same three-task structure as TCP, and conn:join and conn:leave are accepted
         * as well.
         */
        static int netUdpConnect(DriverRuntime rt, LuaCallFrame callFrame, int nArguments) throws Exception {
            if (callFrame.get(0) == null || !(callFrame.get(0) instanceof KahluaTable)) {
                throw new RuntimeException("bad argument #0 to 'net.udp' (table expected, got " +
                    KahluaUtil.type(callFrame.get(0)) + ")");
            }

            KahluaThread state = callFrame.getThread();

            KahluaTable t = (KahluaTable) callFrame.get(0);
            String localAddr = KahluaUtil.rawTostring(state.tableGet(t, "localhost"));
            Double localPort = KahluaUtil.rawTonumber(state.tableGet(t, "localport"));
            String remoteAddr = KahluaUtil.rawTostring(state.tableGet(t, "host"));
            Double remotePort = KahluaUtil.rawTonumber(state.tableGet(t, "port"));
            String group = KahluaUtil.rawTostring(state.tableGet(t, "group"));
            boolean reuseAddr = KahluaUtil.boolEval(state.tableGet(t, "reuseaddr"));
            boolean loopback = KahluaUtil.boolEval(state.tableGet(t, "loopback"));

            KahluaTable connection = rt.newTable();
            BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

            // Passing null creates an unbound socket, so binding and the socket options are
            // applied later in the connect task.
            final MulticastSocket socket = new MulticastSocket(null);
            rt.mSockets.add(socket);
            ExecutorService svc = rt.getIOExecutorService();

            final Future<?> connect = svc.submit(DriverRuntimeBindingsUdpConnectTask.factory(localAddr, localPort, socket, remoteAddr, remotePort, group, loopback, reuseAddr, rt, t, connection));

            final Future<?> runner = svc.submit(DriverRuntimeBindingsAwaitFutureTask.factory(connect, queue));

            final Future<?> reader = svc.submit(DriverRuntimeBindingsUdpReaderTask.factory(connect, socket, rt, t, connection));

            connection.rawset("write", unsafe(DriverRuntimeBindingsUdpWriteFunction.factory(queue, socket, rt, t, connection)));
            connection.rawset("join", unsafe(DriverRuntimeBindingsUdpJoinFunction.factory()));
            connection.rawset("leave", unsafe(DriverRuntimeBindingsUdpLeaveFunction.factory()));
            connection.rawset("close", unsafe(DriverRuntimeBindingsUdpCloseFunction.factory(connect, runner, reader, socket, rt, t, connection)));
            callFrame.push(connection);
            return 1;
        }

        /**
         * Finds env.package.loaded, creating both tables if needed. Binding tables stored here are
         * what require returns for "driver", "timer", "net" and "storage".
         */
        private static KahluaTable packageLoaded(DriverRuntime rt, KahluaTable env) {
            return KahluaUtil.getOrCreateTable(
                    rt,
                    KahluaUtil.getOrCreateTable(rt, env, "package"),
                    "loaded"
            );
        }
    }

    /**
     * The global environment that every top-level chunk is compiled against; setupEnvironment
     * wipes and refills it.
     */
    private KahluaTable mEnv = new KahluaTableImpl();
    private KahluaThread mState;
    private Context mContext;
    private Package mPackage;
    /**
     * Exported models keyed by id, in the order they were first registered.
     */
    private Map<String, Model> mModels = new LinkedHashMap<>();
    private List<Model> mArgs = new ArrayList<>();
    /**
     * The only thread that runs Lua: marshalled calls and timer callbacks both execute here.
     */
    private ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The executor thread recorded by callWrapped; call() compares against it to decide whether to
     * run inline.
     */
    private AtomicReference<Thread> mBackgroundThreadReference = new AtomicReference<>();
    private boolean mRunning;
    /**
     * Created lazily by getIOExecutorService and set back to null by shutdown().
     */
    private ExecutorService mIOExecutor;
    /** The net.tcp and net.udp sockets, closed by shutdown so that reads blocked on them end. */
    private final Set<Closeable> mSockets = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Closeable, Boolean>()));

    /**
     * Submits the init task and waits with no timeout. call() prints and swallows any failure, so
     * the constructor returns even if initialization failed.
     */
    public DriverRuntime(Context c, Package pkg) {
        mContext = c;
        mPackage = pkg;

        call(DriverRuntimeInitTask.factory(this), 0);
    }

    void initState() {
        // Passes this runtime as the Platform and sends Lua print output to System.out.
        mState = new KahluaThread(new PrintStream(System.out), this, mEnv);
        setupEnvironment(mEnv);
    }

    /**
     * The timeout is in milliseconds, and zero means wait forever. The result is null after an
     * interrupt, a timeout, rejection after shutdown, or any exception. A timeout only stops the
     * wait: the task stays queued and still runs.
     */
    public <T> T call(Callable<T> callable, long timeout) {
        try {
            Callable<T> wrapper = DriverRuntimeCallTask.factory(this, callable);
            // On the executor thread itself, submitting and waiting would deadlock the single
            // thread, so the callable runs directly.
            if (Thread.currentThread() != mBackgroundThreadReference.get()) {
                Future<T> future = mExecutor.submit(wrapper);
                return timeout == 0 ? future.get() : future.get(timeout, TimeUnit.MILLISECONDS);
            } else {
                return callable.call();
            }
        } catch (InterruptedException e) {
            // Interrupted while waiting; fall through and return null
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    <T> T callWrapped(Callable<T> callable) throws Exception {
        // Recording the current thread on each run keeps the reentry check in call() pointing at
        // the thread that actually runs the tasks.
        mBackgroundThreadReference.set(Thread.currentThread());
        return callable.call();
    }

    public void pause() {

    }

    public void resume() {

    }

    /**
     * Adapts the Runnable to a Callable and discards its null result.
     */
    public void call(Runnable r, long timeout) {
        call(DriverRuntimeRunnableCall.factory(r), timeout);
    }

    static Object callRunnable(Runnable r) {
        r.run();
        return null;
    }

    /**
     * Always waits for the Lua method to finish. When called from I/O threads this keeps events in
     * order and holds back the next read until the handler returns.
     */
    public void callMethod(Object obj, String m, Object... args) {
        call(DriverRuntimeCallMethodTask.factory(this, obj, m, args), 0);
    }

    /**
     * Must run on the Lua thread. A missing method is ignored silently. For a callable table, the
     * table is prepended as self: read = setmetatable({}, {__call = f}) calls f(tbl, conn, data).
     */
    void callMethodNow(Object obj, String m, Object[] args) {
        Object[] a = args;
        if (obj == null || !(obj instanceof KahluaTable)) {
            throw new RuntimeException("Method called on a nil or a non-table variable: " + m +
                ", " + obj);
        }
        Object cb = ((KahluaTable) obj).rawget(m);
        if (cb != null) {
            if (cb instanceof KahluaTable) {
                KahluaTable meta = (KahluaTable) mState.getmetatable(cb, true);
                if (meta == null) {
                    throw new RuntimeException("callable table doesn't have a metatable");
                }
                Object[] callargs = new Object[a.length + 1];
                callargs[0] = cb;
                System.arraycopy(a, 0, callargs, 1, a.length);
                a = callargs;
                cb = meta.rawget("__call");
                if (cb == null || (!(cb instanceof LuaClosure) && !(cb instanceof JavaFunction))) {
                    throw new RuntimeException("callable table is lacking __call method");
                }
            }
            mState.call(cb, a);
        }
    }

    /**
     * Runs the closure on the Lua thread and returns its result, or null on timeout or error,
     * following call().
     */
    public Object callClosure(final LuaClosure c, long timeout, final Object... args) {
        Callable<Object> callable = new Callable<Object>() {
            @Override
            public Object call() {
                return mState.call(c, args);
            }
        };
        return call(callable, timeout);
    }

    /**
     * Calls driver.init with the given values as its arguments. mRunning is set afterward whatever
     * the outcome, because call() swallows errors.
     */
    public void init(Object[] args) {
        callMethod(Bindings.packageLoaded(this, mEnv).rawget("driver"), "init", args);
        mRunning = true;
    }

    public void exit() {
        // The exit callback runs to completion before shutdown(), because shutdown rejects
        // anything submitted afterward.
        callMethod(Bindings.packageLoaded(this, mEnv).rawget("driver"), "exit");
        shutdown();
        mRunning = false;
    }

    /**
     * Stops accepting new work, while tasks already running on the Lua thread finish. Later call()
     * submissions are rejected and return null. The I/O threads are interrupted and the sockets
     * closed, so connections end; the I/O pool is dropped so the next request creates a fresh one.
     */
    public void shutdown() {
        System.out.println("Runtime is about to be shut down");
        // Plain shutdown lets queued calls finish. By default a pending one-shot timer still
        // fires, while periodic timers stop.
        mExecutor.shutdown();
        if (mIOExecutor != null) {
            // shutdownNow interrupts the blocked runner and reader tasks; clearing the field makes
            // the next network request build a new pool.
            mIOExecutor.shutdownNow();
            mIOExecutor = null;
        }
        synchronized (mSockets) {
            for (Closeable socket : mSockets) {
                try {
                    // A failing close is ignored so the remaining sockets are still closed.
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Runs the chunk on the Lua thread and waits; a Lua error is printed by call() and does not
     * reach the caller.
     */
    public void loadStream(InputStream stream, String name) {
        call(DriverRuntimeLoadStreamTask.factory(this, stream, name), 0);
    }

    void loadStreamNow(InputStream stream, String name) {
        try {
            LuaClosure closure = LuaCompiler.loadis(stream, name, mEnv);
            // pcall returns false, the message and a traceback on failure; these are turned into
            // an exception that call() prints.
            Object[] res = mState.pcall(closure);
            if (!(Boolean)res[0]) {
                throw new RuntimeException("Lua error: " +
                        ((String)res[1]) + " " + ((String)res[2]));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void loadString(String s) {
        // Uses the platform default charset, and the chunk name shows up in Lua error messages.
        loadStream(new ByteArrayInputStream(s.getBytes()), "<panoptic>");
    }

    /**
     * The order matters. The standard libraries and require come first, then _stdlib, then the
     * driver, timer, net, storage and os bindings, then _panoptic, and the package's main entry
     * comes last so it sees all of them. osext needs the os table that OsLib creates. On the Lua
     * thread, the nested loads run inline through call()'s same-thread check.
     */
    @Override
    public void setupEnvironment(KahluaTable env) {
        env.wipe();
        env.rawset("_G", env);
        env.rawset("_VERSION", "Kahlua 2.1.0 for Lua 5.1 (Java)");
        MathLib.register(this, env);
        BaseLib.register(env);
        RandomLib.register(this, env);
        StringLib.register(this, env);
        CoroutineLib.register(this, env);
        OsLib.register(this, env);
        TableLib.register(this, env);
        LuaCompiler.register(env);
        Bindings.require(this, env);
        loadString(LuaSources.FILES.get("_stdlib"));
        Bindings.driver(this, env);
        Bindings.timer(this, env, mExecutor);
        Bindings.net(this, env);
        Bindings.storage(this, env);
        Bindings.osext(this, env);
        loadString(LuaSources.FILES.get("_panoptic"));

        // The main entry is loaded synchronously inside the try block, so its stream is closed
        // only after the chunk has run.
        try (InputStream mainLua = mPackage.open(mPackage.getMainEntry())) {
            loadStream(mainLua, mPackage.getMainEntry());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Package getPackage() {
        return mPackage;
    }

    public Model getModel(String id) {
        return mModels.get(id);
    }

    /**
     * Returns a copy in registration order, so callers cannot change the runtime's own map.
     */
    public List<Model> getModels() {
        List<Model> list = new ArrayList<>();
        list.addAll(mModels.values());
        return list;
    }

    /**
     * Returns a copy of the registered args in the order driver.arg was called.
     */
    public List<Model> getArgs() {
        List<Model> list = new ArrayList<>();
        list.addAll(mArgs);
        return list;
    }

    @Override
    public double pow(double x, double y) {
        return Math.pow(x, y);
    }

    @Override
    public KahluaTable newEnvironment() {
        // Environments are plain tables with no shared parent.
        return newTable();
    }

    @Override
    public KahluaTable newTable() {
        return new KahluaTableImpl();
    }

    /**
     * Synchronized so that concurrent first calls create only one pool. With core size zero, no
     * thread limit and a SynchronousQueue, each task starts at once on an idle or new thread,
     * which long-blocking network tasks require, and idle threads exit after 60 seconds.
     */
    synchronized ExecutorService getIOExecutorService() {
        if (mIOExecutor == null) {
            mIOExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread result = new Thread(r, "Panoptic I/O thread");
                            // Non-daemon threads keep the JVM from exiting while connections are
                            // open.
                            result.setDaemon(false);
                            return result;
                        }
                    });
        }
        return mIOExecutor;
    }
}
