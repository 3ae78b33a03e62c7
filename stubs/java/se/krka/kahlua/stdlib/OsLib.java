// Stand-in for Kahlua over LuaJ: os time functions only (nothing that runs, removes or exits).
package se.krka.kahlua.stdlib;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;
import se.krka.kahlua.vm.Platform;

public class OsLib {
	public static void register(Platform platform, KahluaTable env) {
		LuaJ.toLua(env).rawset("os", Lib.pick(Lib.load(new org.luaj.vm2.lib.OsLib()).get("os"),
				"clock", "date", "difftime", "time"));
	}
}
