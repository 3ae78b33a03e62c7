// Stand-in for Kahlua over LuaJ: newrandom(), a generator with :random([m [, n]]) and :seed(s).
package se.krka.kahlua.stdlib;

import java.util.Random;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;
import se.krka.kahlua.vm.Platform;

public class RandomLib {
	public static void register(Platform platform, KahluaTable env) {
		LuaJ.toLua(env).rawset("newrandom", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				Random random = new Random();
				LuaTable r = new LuaTable();
				r.rawset("random", new VarArgFunction() {
					@Override
					public Varargs invoke(Varargs a) {
						if (a.isnoneornil(2)) {
							return valueOf(random.nextDouble());
						}
						int lo = a.isnoneornil(3) ? 1 : a.checkint(2);
						int hi = a.isnoneornil(3) ? a.checkint(2) : a.checkint(3);
						if (hi < lo) {
							argerror(a.isnoneornil(3) ? 2 : 3, "interval is empty");
						}
						return valueOf(lo + random.nextInt(hi - lo + 1));
					}
				});
				r.rawset("seed", new TwoArgFunction() {
					@Override
					public LuaValue call(LuaValue self, LuaValue seed) {
						random.setSeed((long) seed.checkdouble());
						return NONE;
					}
				});
				return r;
			}
		});
	}
}
