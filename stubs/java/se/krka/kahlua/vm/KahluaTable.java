// Stand-in for Kahlua over LuaJ: a Lua table seen from Java.
package se.krka.kahlua.vm;

public interface KahluaTable {
	Object rawget(Object key);

	Object rawget(int index);

	void rawset(Object key, Object value);

	void rawset(int index, Object value);

	int len();

	KahluaTableIterator iterator();

	void wipe();
}
