// Stand-in for Kahlua over LuaJ: converts values between Kahlua's Java view and LuaJ.
package se.krka.kahlua.vm;

import java.nio.charset.StandardCharsets;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaFunction;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Bridges values both ways between LuaJ and the Java objects Kahlua code expects, and wraps Java
 * functions as LuaJ functions that run through the current thread's servicer when one is set.
 */
public final class LuaJ {
	private LuaJ() {
	}

	/** Numbers become Double, strings one char per byte, tables KahluaTable, functions LuaClosure or the JavaFunction given. */
	public static Object toJava(LuaValue v) {
		switch (v.type()) {
			case LuaValue.TNIL:
			case LuaValue.TNONE:
				return null;
			case LuaValue.TBOOLEAN:
				return v.toboolean();
			case LuaValue.TNUMBER:
				return v.todouble();
			case LuaValue.TSTRING:
				LuaString s = (LuaString) v;
				return new String(s.m_bytes, s.m_offset, s.m_length, StandardCharsets.ISO_8859_1);
			case LuaValue.TTABLE:
				return new KahluaTableImpl((LuaTable) v);
			case LuaValue.TFUNCTION:
				return v instanceof Call ? ((Call) v).fn : new LuaClosure((LuaFunction) v);
			case LuaValue.TUSERDATA:
				return v.touserdata();
			default:
				return v;
		}
	}

	public static LuaValue toLua(Object o) {
		if (o == null) {
			return LuaValue.NIL;
		} else if (o instanceof LuaValue) {
			return (LuaValue) o;
		} else if (o instanceof Boolean) {
			return LuaValue.valueOf((Boolean) o);
		} else if (o instanceof Number) {
			return LuaValue.valueOf(((Number) o).doubleValue());
		} else if (o instanceof String) {
			// Characters above U+00FF become '?' here, unlike Kahlua, where a Lua string is the
			// Java String itself.
			return LuaString.valueOf(((String) o).getBytes(StandardCharsets.ISO_8859_1));
		} else if (o instanceof KahluaTableImpl) {
			return ((KahluaTableImpl) o).table;
		} else if (o instanceof LuaClosure) {
			return ((LuaClosure) o).function;
		} else if (o instanceof JavaFunction) {
			return new Call((JavaFunction) o);
		}
		return LuaValue.userdataOf(o);
	}

	/** The string metatable is one per JVM: it looks names up in the running thread's own string table. */
	public static final LuaValue STRING_META = LuaValue.tableOf(new LuaValue[]{LuaValue.INDEX, new TwoArgFunction() {
		@Override
		public LuaValue call(LuaValue s, LuaValue key) {
			KahluaThread t = KahluaThread.current();
			LuaValue string = t == null ? NIL : toLua(t.env).rawget("string");
			return string.istable() ? string.get(key) : NIL;
		}
	}});

	/** coroutine.resume over LuaJ's, keeping Java functions on the resuming thread. */
	public static LuaValue resume(LuaValue luajResume) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				KahluaThread t = KahluaThread.current();
				return t == null ? luajResume.invoke(args) : t.resume(luajResume, args);
			}
		};
	}

	static final class Call extends VarArgFunction {
		final JavaFunction fn;

		Call(JavaFunction fn) {
			this.fn = fn;
		}

		@Override
		public Varargs invoke(Varargs args) {
			KahluaThread t = KahluaThread.current();
			if (t != null && t.servicer != null && t.servicer != Thread.currentThread()) {
				return t.onServicer(() -> run(t, args));
			}
			return run(t, args);
		}

		private Varargs run(KahluaThread t, Varargs args) {
			LuaCallFrame frame = new LuaCallFrame(t, args);
			try {
				return frame.results(fn.call(frame, frame.nArguments));
			} catch (LuaError e) {
				throw e;
			} catch (RuntimeException e) {
				throw new LuaError(e.getMessage() != null ? e.getMessage() : e.toString());
			}
		}

		@Override
		public String tojstring() {
			return "function: " + fn;
		}
	}
}
