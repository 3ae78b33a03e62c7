// Stand-in for Kahlua over LuaJ: the arguments and results of one JavaFunction call.
package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class LuaCallFrame {
	public final int nArguments;
	private final KahluaThread thread;
	private final Varargs args;
	private final List<Object> pushed = new ArrayList<>();

	LuaCallFrame(KahluaThread thread, Varargs args) {
		this.thread = thread;
		this.args = args;
		this.nArguments = args.narg();
	}

	/** 0-based. */
	public Object get(int index) {
		return LuaJ.toJava(args.arg(index + 1));
	}

	/**
	 * Pushed values go to a list kept apart from the arguments, unlike Kahlua, which puts them on
	 * the thread's stack above the arguments.
	 */
	public void push(Object value) {
		pushed.add(value);
	}

	public KahluaTable getEnvironment() {
		return thread.env;
	}

	public KahluaThread getThread() {
		return thread;
	}

	Varargs results(int n) {
		LuaValue[] r = new LuaValue[n];
		int base = pushed.size() - n;
		for (int i = 0; i < n; i++) {
			r[i] = base + i < 0 ? LuaValue.NIL : LuaJ.toLua(pushed.get(base + i));
		}
		return LuaValue.varargsOf(r);
	}
}
