// Stand-in for Kahlua over LuaJ: the math library, pow from the platform.
package se.krka.kahlua.stdlib;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.JseMathLib;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;
import se.krka.kahlua.vm.Platform;

public class MathLib {
	public static void register(Platform platform, KahluaTable env) {
		LuaValue math = Lib.load(new JseMathLib()).get("math");
		math.rawset("pow", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue x, LuaValue y) {
				return valueOf(platform.pow(x.checkdouble(), y.checkdouble()));
			}
		});
		LuaJ.toLua(env).rawset("math", math);
	}
}
