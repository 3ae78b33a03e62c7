// Stand-in for Kahlua over LuaJ: the base functions (no file loading), with Lua 5.1's unpack.
package se.krka.kahlua.stdlib;

import org.luaj.vm2.LuaValue;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;

public class BaseLib {
	public static void register(KahluaTable env) {
		LuaValue base = Lib.pick(Lib.load(new org.luaj.vm2.lib.BaseLib()), "assert", "collectgarbage", "error",
				"getmetatable", "ipairs", "next", "pairs", "pcall", "print", "rawequal", "rawget", "rawlen", "rawset",
				"select", "setmetatable", "tonumber", "tostring", "type", "xpcall");
		LuaValue e = LuaJ.toLua(env);
		for (LuaValue k = base.next(LuaValue.NIL).arg1(); !k.isnil(); k = base.next(k).arg1()) {
			e.rawset(k, base.get(k));
		}
		e.rawset("unpack", Lib.load(new org.luaj.vm2.lib.TableLib()).get("table").get("unpack"));
	}
}
