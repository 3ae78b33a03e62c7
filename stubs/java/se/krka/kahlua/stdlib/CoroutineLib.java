// Stand-in for Kahlua over LuaJ: coroutines of this environment (wrap comes from the Lua stdlib).
package se.krka.kahlua.stdlib;

import org.luaj.vm2.LuaValue;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;
import se.krka.kahlua.vm.Platform;

public class CoroutineLib {
	public static void register(Platform platform, KahluaTable env) {
		LuaValue luaj = Lib.load(new org.luaj.vm2.lib.CoroutineLib()).get("coroutine");
		LuaValue co = Lib.pick(luaj, "create", "running", "status", "yield");
		co.rawset("resume", LuaJ.resume(luaj.get("resume")));
		LuaJ.toLua(env).rawset("coroutine", co);
	}
}
