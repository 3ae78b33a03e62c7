// Stand-in for Kahlua over LuaJ: runs Lua functions for one environment.
package se.krka.kahlua.vm;

import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class KahluaThread {
	// Inherited, so the Java threads LuaJ runs coroutines on know their Kahlua thread too.
	private static final InheritableThreadLocal<KahluaThread> CURRENT = new InheritableThreadLocal<>();

	final PrintStream out;
	final Platform platform;
	final KahluaTable env;
	// The thread that called in from Java while a coroutine it resumed runs elsewhere; Java
	// functions called by that coroutine run on it (see LuaJ.Call).
	volatile Thread servicer;
	private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();

	public KahluaThread(PrintStream out, Platform platform, KahluaTable env) {
		this.out = out;
		this.platform = platform;
		this.env = env;
	}

	static KahluaThread current() {
		return CURRENT.get();
	}

	/** Returns the first result. */
	public Object call(Object fn, Object a1, Object a2, Object a3) {
		return call(fn, new Object[]{a1, a2, a3});
	}

	/** Returns the first result; a Lua error is thrown as LuaError, a RuntimeException. */
	public Object call(Object fn, Object[] args) {
		return LuaJ.toJava(invoke(fn, args).arg1());
	}

	/** Returns {true, results...} or {false, message, traceback}. */
	public Object[] pcall(Object fn) {
		try {
			Varargs r = invoke(fn, null);
			Object[] res = new Object[r.narg() + 1];
			res[0] = Boolean.TRUE;
			for (int i = 1; i < res.length; i++) {
				res[i] = LuaJ.toJava(r.arg(i));
			}
			return res;
		} catch (RuntimeException e) {
			return new Object[]{Boolean.FALSE, e.getMessage(), e instanceof LuaError ? "" : e.toString()};
		}
	}

	private Varargs invoke(Object fn, Object[] args) {
		LuaValue[] a = new LuaValue[args == null ? 0 : args.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = LuaJ.toLua(args[i]);
		}
		KahluaThread prev = CURRENT.get();
		CURRENT.set(this);
		try {
			return LuaJ.toLua(fn).invoke(LuaValue.varargsOf(a));
		} finally {
			CURRENT.set(prev);
		}
	}

	public Object getmetatable(Object o, boolean raw) {
		LuaValue mt = LuaJ.toLua(o).getmetatable();
		if (mt == null) {
			return null;
		}
		if (!raw && !mt.rawget("__metatable").isnil()) {
			return LuaJ.toJava(mt.rawget("__metatable"));
		}
		return LuaJ.toJava(mt);
	}

	/** t[key], honouring __index. */
	public Object tableGet(Object table, Object key) {
		return LuaJ.toJava(LuaJ.toLua(table).get(LuaJ.toLua(key)));
	}

	/**
	 * LuaJ runs a coroutine on a Java thread of its own. While it runs, the thread that resumed it
	 * from here runs the Java functions the coroutine calls, so Java code always sees one Lua
	 * thread.
	 */
	Varargs resume(LuaValue luajResume, Varargs args) {
		Thread prev = servicer;
		if (prev != null && prev != Thread.currentThread()) {
			return luajResume.invoke(args);
		}
		servicer = Thread.currentThread();
		FutureTask<Varargs> resumed = new FutureTask<>(() -> luajResume.invoke(args));
		new Thread(() -> {
			resumed.run();
			jobs.add(resumed);
		}, "Kahlua resume").start();
		try {
			for (Runnable job; (job = jobs.take()) != resumed; ) {
				job.run();
			}
			return resumed.get();
		} catch (Exception e) {
			throw unwrap(e);
		} finally {
			servicer = prev;
		}
	}

	Varargs onServicer(Callable<Varargs> c) {
		FutureTask<Varargs> job = new FutureTask<>(c);
		jobs.add(job);
		try {
			return job.get();
		} catch (Exception e) {
			throw unwrap(e);
		}
	}

	private static RuntimeException unwrap(Exception e) {
		Throwable t = e instanceof ExecutionException ? e.getCause() : e;
		if (t instanceof Error) {
			throw (Error) t;
		}
		return t instanceof RuntimeException ? (RuntimeException) t : new LuaError(t);
	}
}
