// Stand-in for Kahlua over LuaJ: loads LuaJ libraries and copies the chosen members into an environment.
package se.krka.kahlua.stdlib;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.PackageLib;

final class Lib {
	private Lib() {
	}

	/** A private LuaJ global table holding the library; its functions keep it as their globals. */
	static Globals load(LuaValue lib) {
		Globals g = new Globals();
		g.load(new PackageLib());
		g.load(lib);
		return g;
	}

	/** A new table holding the named members of from. */
	static LuaTable pick(LuaValue from, String... names) {
		LuaTable t = new LuaTable();
		for (String n : names) {
			t.rawset(n, from.get(n));
		}
		return t;
	}
}
