// Stand-in for Kahlua over LuaJ: the table library, with Kahlua's table.pairs.
package se.krka.kahlua.stdlib;

import org.luaj.vm2.LuaValue;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;
import se.krka.kahlua.vm.Platform;

public class TableLib {
	public static void register(Platform platform, KahluaTable env) {
		LuaValue table = Lib.load(new org.luaj.vm2.lib.TableLib()).get("table");
		table.rawset("pairs", Lib.load(new org.luaj.vm2.lib.BaseLib()).get("pairs"));
		LuaJ.toLua(env).rawset("table", table);
	}
}
