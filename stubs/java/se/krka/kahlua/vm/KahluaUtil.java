// Stand-in for Kahlua over LuaJ: argument and value helpers for JavaFunctions.
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaValue;

public class KahluaUtil {
	/** n is 1-based; the argument must be given, though it may be nil. */
	public static Object getArg(LuaCallFrame frame, int n, String name) {
		if (n > frame.nArguments) {
			throw new RuntimeException("bad argument #" + n + " to '" + name + "' (value expected)");
		}
		return frame.get(n - 1);
	}

	public static String getStringArg(LuaCallFrame frame, int n, String name) {
		Object o = getArg(frame, n, name);
		String s = rawTostring(o);
		if (s == null) {
			throw new RuntimeException("bad argument #" + n + " to '" + name + "' (string expected, got " + type(o) + ")");
		}
		return s;
	}

	public static Double getNumberArg(LuaCallFrame frame, int n, String name) {
		Object o = getArg(frame, n, name);
		Double d = rawTonumber(o);
		if (d == null) {
			throw new RuntimeException("bad argument #" + n + " to '" + name + "' (number expected, got " + type(o) + ")");
		}
		return d;
	}

	public static String getOptionalStringArg(LuaCallFrame frame, int n) {
		return rawTostring(frame.get(n - 1));
	}

	public static Double getOptionalNumberArg(LuaCallFrame frame, int n) {
		return rawTonumber(frame.get(n - 1));
	}

	/** Lua truth: all but nil and false. */
	public static boolean boolEval(Object o) {
		return o != null && !Boolean.FALSE.equals(o);
	}

	/** A string, or a number as Lua writes it; null for anything else. */
	public static String rawTostring(Object o) {
		if (o instanceof String) {
			return (String) o;
		}
		return o instanceof Number ? LuaValue.valueOf(((Number) o).doubleValue()).tojstring() : null;
	}

	/** A number, or a string Lua reads as one; null for anything else. */
	public static Double rawTonumber(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof String) {
			LuaValue n = LuaJ.toLua(o).tonumber();
			return n.isnil() ? null : n.todouble();
		}
		return null;
	}

	public static String type(Object o) {
		return LuaJ.toLua(o).typename();
	}

	public static KahluaTable getOrCreateTable(Platform platform, KahluaTable table, String name) {
		Object t = table.rawget(name);
		if (!(t instanceof KahluaTable)) {
			t = platform.newTable();
			table.rawset(name, t);
		}
		return (KahluaTable) t;
	}
}
