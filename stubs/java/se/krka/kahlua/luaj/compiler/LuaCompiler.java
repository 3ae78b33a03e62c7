// Stand-in for Kahlua over LuaJ: compiles Lua source into closures of an environment.
package se.krka.kahlua.luaj.compiler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.VarArgFunction;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.LuaJ;

public class LuaCompiler {
	private static final Globals COMPILER = new Globals();

	static {
		LuaC.install(COMPILER);
	}

	/** loadstring(s [, chunkname]) giving a function of env, or nil and the message. */
	public static void register(KahluaTable env) {
		LuaJ.toLua(env).rawset("loadstring", new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs a) {
				LuaString s = a.checkstring(1);
				try {
					return compile(new ByteArrayInputStream(s.m_bytes, s.m_offset, s.m_length), a.optjstring(2, "=loadstring"), env);
				} catch (LuaError | IOException e) {
					return varargsOf(NIL, valueOf(e.getMessage()));
				}
			}
		});
	}

	/** The source is UTF-8 text; its strings become Lua strings of one byte per char, as Java sees them. */
	public static LuaClosure loadis(InputStream is, String chunkname, KahluaTable env) throws IOException {
		byte[] src = new String(is.readAllBytes(), StandardCharsets.UTF_8).getBytes(StandardCharsets.ISO_8859_1);
		return (LuaClosure) LuaJ.toJava(compile(new ByteArrayInputStream(src), chunkname, env));
	}

	private static LuaValue compile(InputStream is, String chunkname, KahluaTable env) throws IOException {
		synchronized (COMPILER) {
			return COMPILER.load(is, chunkname, "t", LuaJ.toLua(env));
		}
	}
}
