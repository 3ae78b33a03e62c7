// Stand-in for Kahlua over LuaJ: the string library, reached by string methods of this environment.
package se.krka.kahlua.stdlib;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.VarArgFunction;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaJ;
import se.krka.kahlua.vm.Platform;

public class StringLib {
	private static final Pattern SPEC = Pattern.compile("%[-+ #0]*\\d*(\\.\\d+)?([a-zA-Z%])");

	public static void register(Platform platform, KahluaTable env) {
		LuaValue string = Lib.load(new org.luaj.vm2.lib.StringLib()).get("string");
		LuaValue format = string.get("format");
		// LuaJ writes %e, %f, %g and %s without width and precision: those go through Java's Formatter.
		string.rawset("format", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs a) {
				Matcher m = SPEC.matcher((String) LuaJ.toJava(a.checkstring(1)));
				StringBuffer f = new StringBuffer();
				List<LuaValue> rest = new ArrayList<>();
				rest.add(NIL);
				for (int n = 2; m.find(); ) {
					if ("eEfgG".contains(m.group(2))) {
						String s = String.format(Locale.ROOT, m.group(), a.checkdouble(n++));
						if ("gG".contains(m.group(2)) && !m.group().contains("#")) {
							// C's %g drops trailing zeros, Java's keeps them
							s = s.replaceAll("(\\.\\d*?)0+(?=[eE]|$)", "$1").replaceAll("\\.(?=[eE]|$)", "");
						}
						m.appendReplacement(f, Matcher.quoteReplacement(s.replace("%", "%%")));
					} else if (m.group().matches("%(-?\\d+(\\.\\d+)?|\\.\\d+)s")) {
						String s = String.format(Locale.ROOT, m.group(), LuaJ.toJava(a.checkstring(n++)));
						m.appendReplacement(f, Matcher.quoteReplacement(s.replace("%", "%%")));
					} else if (!m.group(2).equals("%")) {
						rest.add(a.arg(n++));
					}
				}
				m.appendTail(f);
				rest.set(0, LuaJ.toLua(f.toString()));
				return format.invoke(LuaValue.varargsOf(rest.toArray(new LuaValue[0])));
			}
		});
		// LuaJ's upper and lower read the bytes as UTF-8; Kahlua's strings hold one char per byte.
		for (boolean upper : new boolean[] {true, false}) {
			string.rawset(upper ? "upper" : "lower", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue s) {
					StringBuilder b = new StringBuilder((String) LuaJ.toJava(s.checkstring()));
					for (int i = 0; i < b.length(); i++) {
						char c = upper ? Character.toUpperCase(b.charAt(i)) : Character.toLowerCase(b.charAt(i));
						b.setCharAt(i, c < 256 ? c : b.charAt(i));
					}
					return LuaJ.toLua(b.toString());
				}
			});
		}
		LuaJ.toLua(env).rawset("string", string);
		LuaString.s_metatable = LuaJ.STRING_META;
	}
}
