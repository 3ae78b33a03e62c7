// Stand-in for Kahlua over LuaJ: the string library, reached by string methods of this environment.
package se.krka.kahlua.stdlib;

import org.luaj.vm2.LuaString;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;
import se.krka.kahlua.vm.Platform;

public class StringLib {
	public static void register(Platform platform, KahluaTable env) {
		LuaJ.toLua(env).rawset("string", Lib.load(new org.luaj.vm2.lib.StringLib()).get("string"));
		LuaString.s_metatable = LuaJ.STRING_META;
	}
}
