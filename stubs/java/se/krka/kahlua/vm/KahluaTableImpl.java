// Stand-in for Kahlua over LuaJ: a KahluaTable over a LuaJ table, equal to any other over the same one.
package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

public class KahluaTableImpl implements KahluaTable {
	final LuaTable table;

	public KahluaTableImpl() {
		this(new LuaTable());
	}

	KahluaTableImpl(LuaTable table) {
		this.table = table;
	}

	public Object rawget(Object key) {
		return LuaJ.toJava(table.rawget(LuaJ.toLua(key)));
	}

	public Object rawget(int index) {
		return LuaJ.toJava(table.rawget(index));
	}

	public void rawset(Object key, Object value) {
		table.rawset(LuaJ.toLua(key), LuaJ.toLua(value));
	}

	public void rawset(int index, Object value) {
		table.rawset(index, LuaJ.toLua(value));
	}

	public int len() {
		return table.rawlen();
	}

	public KahluaTableIterator iterator() {
		return new KahluaTableIterator() {
			private Varargs entry = LuaValue.NONE;

			public boolean advance() {
				entry = table.next(entry.arg1());
				return !entry.arg1().isnil();
			}

			public Object getKey() {
				return LuaJ.toJava(entry.arg1());
			}

			public Object getValue() {
				return LuaJ.toJava(entry.arg(2));
			}
		};
	}

	public void wipe() {
		List<LuaValue> keys = new ArrayList<>();
		for (Varargs e = table.next(LuaValue.NIL); !e.arg1().isnil(); e = table.next(e.arg1())) {
			keys.add(e.arg1());
		}
		for (LuaValue k : keys) {
			table.rawset(k, LuaValue.NIL);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof KahluaTableImpl && ((KahluaTableImpl) o).table == table;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(table);
	}

	@Override
	public String toString() {
		return table.tojstring();
	}
}
