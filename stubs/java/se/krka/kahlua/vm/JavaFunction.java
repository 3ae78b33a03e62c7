// Stand-in for Kahlua over LuaJ: a Java function callable from Lua.
package se.krka.kahlua.vm;

public interface JavaFunction {
	/** Returns how many of the values pushed on the frame are its results. */
	int call(LuaCallFrame callFrame, int nArguments);
}
