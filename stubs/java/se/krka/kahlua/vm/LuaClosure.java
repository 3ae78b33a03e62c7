// Stand-in for Kahlua over LuaJ: a Lua function seen from Java, equal to any other over the same one.
package se.krka.kahlua.vm;

import org.luaj.vm2.LuaFunction;

public class LuaClosure {
	final LuaFunction function;

	LuaClosure(LuaFunction function) {
		this.function = function;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LuaClosure && ((LuaClosure) o).function == function;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(function);
	}

	@Override
	public String toString() {
		return function.tojstring();
	}
}
