// Stand-in for Kahlua over LuaJ: walks the entries of a table.
package se.krka.kahlua.vm;

public interface KahluaTableIterator {
	boolean advance();

	Object getKey();

	Object getValue();
}
