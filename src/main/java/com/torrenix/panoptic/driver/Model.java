/*
 * Reads a Lua model table once at construction. It checks that id, type, name and get are present
 * with the right Lua types, and caches the type code, numeric range, category and input type.
 * Name, description, value reads, writes and validation are not cached: each call runs the stored
 * closure through DriverRuntime.callClosure. The get, set and validate closures receive the table
 * first, then the value, then any extra arguments. An exported model also builds non-exported
 * child models from its args list. Listeners are stored with the argument array given to watch,
 * and each notify call reaches only the listeners whose array matches the one it is given.
 */
package com.torrenix.panoptic.driver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableImpl;
import se.krka.kahlua.vm.LuaClosure;

// Wraps a Lua model table.
public class Model {
	/**
	 * Limit handed to every callClosure call made by this class.
	 */
	private static final int CALL_TIMEOUT = 1000;
	private static final String tag = "Model";
	
	public static final String DEFAULT_INPUT_TYPE = "default";
	public static final String NUMERIC_INPUT_TYPE = "numeric";
	public static final String PASSWORD_INPUT_TYPE = "password";

	/**
	 * Codes returned by getType. An unrecognised type string leaves mType at its default 0, which
	 * equals VOID. LIST is only read, in getItems, and is not assigned by the constructor.
	 */
	public static final int VOID = 0;
	public static final int STRING = 1;
	public static final int MUTABLE_STRING = 2;
	public static final int NUMBER = 3;
	public static final int MUTABLE_NUMBER = 4;
	public static final int MUTABLE_BOOLEAN = 5;
	public static final int LIST = 6;
	public static final int MUTABLE_LIST = 7;

	/**
	 * Callback registered through watch and driven by the two notify methods.
	 */
	public interface Listener {
		public void onValueChange(Model model, Object value);
		public void onStateChange(Model model, boolean enabled, boolean shown);
	}

	/**
	 * The table is kept because closures receive it as their first argument, and shown, enabled
	 * and items are read from it live on each call.
	 */
	protected KahluaTable table;

	private DriverRuntime mPlatform;
	private String mId;
	private int mType;
	private LuaClosure mName;
	private LuaClosure mDescription;
	protected LuaClosure getter;
	protected LuaClosure setter;
	protected LuaClosure validator;
	private List<Model> mArgs;
	/**
	 * The listener is the key, so watching again with the same listener replaces its earlier
	 * argument array.
	 */
	private Map<Listener, Object[]> mListeners = new HashMap<Listener, Object[]>();
	private String mCategory;
	/**
	 * These defaults hold unless a number model supplies a range table.
	 */
	private float mFrom = 0, mTo = 100;
	private float mStep = 0;
	private String mInputType;
	
	/**
	 * When exported is true, a string id is required and args are parsed; when false, id may be
	 * nil. Any missing or wrongly typed attribute throws InstantiationException, so one bad child
	 * entry aborts the parent.
	 */
	public Model(DriverRuntime platform, KahluaTable table, boolean exported) throws InstantiationException
	{
		mPlatform = platform;
		this.table = table;

		if (exported) {
			mId = assertString(table, "id");
		} else {
			mId = assertStringOrNil(table, "id");
		}
		String typeString = assertString(table, "type");
		switch (typeString) {
		case "void":
			mType = VOID;
			break;
		case "string":
			mType = STRING;
			// The mutable code is used only when mut is present and true; if mut is absent or
			// false, the read-only code stays.
			if (table.rawget("mut") != null && (Boolean)table.rawget("mut")) {
				mType = MUTABLE_STRING;
			}
			break;
		case "number": 
			mType = NUMBER;
			if (table.rawget("mut") != null && (Boolean)table.rawget("mut")) {
				mType = MUTABLE_NUMBER;
			}
			// Range is a Lua array {from, to[, step]} indexed from 1. For example, {0, 10, 0.5}
			// gives mFrom 0, mTo 10 and mStep 0.5, while {1, 5} leaves mStep at 0.
			if (table.rawget("range") != null && table.rawget("range") instanceof KahluaTable) {
				KahluaTable range = (KahluaTable)table.rawget("range");
				mFrom = ((Number)range.rawget(1)).floatValue();
				mTo = ((Number)range.rawget(2)).floatValue();
				mStep = 0;
				if (range.len() > 2) {
					mStep = ((Number)range.rawget(3)).floatValue();
				}
				System.out.println("from="+mFrom+",to="+mTo+",step="+mStep);
			}
			break;
		// Boolean and list models map straight to mutable codes, whatever mut says.
		case "boolean":
			mType = MUTABLE_BOOLEAN;
			break;
		case "list": 
			mType = MUTABLE_LIST;
			break;
		default: 
			break;
		}
		
		mName = assertFunction(table, "name");
		mDescription = assertFunctionOrNil(table, "description");
		getter = assertFunction(table, "get");
		setter = assertFunctionOrNil(table, "set");
		validator = assertFunctionOrNil(table, "validate");

		if (exported) {
			if (table.rawget("args") != null && table.rawget("args") instanceof KahluaTable) {
				mArgs = new ArrayList<Model>();
				KahluaTable argsTable = (KahluaTable)table.rawget("args");
				int index = 1;
				// Walks args[1], args[2] and so on until the first nil, as with a Lua sequence.
				// Non-table entries are skipped but still advance the index.
				while (argsTable.rawget(index) != null) {
					Object value = argsTable.rawget(index);
					if (value instanceof KahluaTable) {
						// Children are built with exported false, so they may lack an id and never
						// parse args of their own.
						Model m = new Model(platform, (KahluaTable)value, false);
						mArgs.add(m);
						System.out.println(""+ ((KahluaTable)value).rawget("value"));
					}
					index++;
				}
			}
		}
		
		mCategory = assertStringOrNil(table, "category");

		// A missing inputtype falls back to "default". Any other string is kept as given, without
		// being checked against the three constants.
		String inputType = assertStringOrNil(table, "inputtype");
		if (inputType == null) {
			inputType = DEFAULT_INPUT_TYPE;
		}
		mInputType = inputType;
	}

	/**
	 * Returns null for nil and the string for a string; any other Lua type throws.
	 */
	private String assertStringOrNil(KahluaTable table, String attr) throws InstantiationException {
		String s;
		if (table.rawget(attr) == null) {
			s = null;
		} else {
			if (!(table.rawget(attr) instanceof String)) {
				throw new InstantiationException("Model attribute must be string: " + attr);
			} else {
				s = (String)table.rawget(attr);
			}
		}
		return s;
	}

	private String assertString(KahluaTable table, String attr) throws InstantiationException {
		if (table.rawget(attr) == null) {
			throw new InstantiationException("Model attribute is missing: " + attr);
		} else if (!(table.rawget(attr) instanceof String)) {
			throw new InstantiationException("Model attribute must be string: " + attr);
		} else {
			return (String)table.rawget(attr);
		}
	}

	private LuaClosure assertFunction(KahluaTable table, String attr) throws InstantiationException {
		if (table.rawget(attr) == null) {
			throw new InstantiationException("Model attribute is missing: " + attr);
		} else if (!(table.rawget(attr) instanceof LuaClosure)) {
			throw new InstantiationException("Model attribute must be string: " + attr);
		} else {
			return (LuaClosure)table.rawget(attr);
		}
	}

	private LuaClosure assertFunctionOrNil(KahluaTable table, String attr) throws InstantiationException {
		if (table.rawget(attr) == null) {
			return null;
		} else if (!(table.rawget(attr) instanceof LuaClosure)) {
			throw new InstantiationException("Model attribute must be function: " + attr);
		} else {
			return (LuaClosure)table.rawget(attr);
		}
	}

	public String getId() {
		return mId;
	}


	public int getType() {
		return mType;
	}

	/**
	 * The name closure gets no arguments, unlike get, set and validate, and its result is cast to
	 * String on every call.
	 */
	public String getName() {
		return (String)mPlatform.callClosure(mName, CALL_TIMEOUT);
	}


	/**
	 * Description is optional, so a model without one yields an empty string instead of calling
	 * anything.
	 */
	public String getDescription() {
		return (mDescription == null) ? "" : (String)mPlatform.callClosure(mDescription, CALL_TIMEOUT);
	}


	public String getCategory() {
		return mCategory;
	}


	public float getFrom() {
		return mFrom;
	}


	public float getTo() {
		return mTo;
	}


	public float getStep() {
		return mStep;
	}


	public String getInputType() {
		return mInputType;
	}


	/**
	 * With null args this calls get(table); otherwise the arguments are shifted by one, so args
	 * {"a", 2} becomes {table, "a", 2}.
	 */
	public Object get(Object[] args) {
		Object result;
		if (args != null) {
			Object[] vararg = new Object[args.length+1];
			vararg[0] = table;
			System.arraycopy(args, 0, vararg, 1, args.length);
			result = mPlatform.callClosure(getter, CALL_TIMEOUT, vararg);
		} else {
			result = mPlatform.callClosure(getter, CALL_TIMEOUT, table);
		}
		return result;
	}
	
	
	/**
	 * Returns null when the type is not a list or items is not a table. Otherwise items[1..len]
	 * are copied in order and cast to String.
	 */
	public List<String> getItems() {
		List<String> result = null;
		if (mType == MUTABLE_LIST || mType == LIST) {
			Object items = table.rawget("items");
			if (items != null && items instanceof KahluaTableImpl) {
				KahluaTable itemsTable = (KahluaTable)items;
				result = new ArrayList<String>(itemsTable.len());
				for (int i=1 ; i<=itemsTable.len() ; i++) {
					result.add((String)itemsTable.rawget(i));
				}
			}
		}
		return result;
	}


	/**
	 * The setter receives (table, value, args...). For example, value 5 with args {"x"} becomes
	 * {table, 5, "x"}.
	 */
	public void set(Object value, Object[] args) {
		if (args != null) {
			Object[] vararg = new Object[args.length+2];
			vararg[0] = table;
			vararg[1] = value;
			System.arraycopy(args, 0, vararg, 2, args.length);
			mPlatform.callClosure(setter, CALL_TIMEOUT, vararg);
		} else {
			mPlatform.callClosure(setter, CALL_TIMEOUT, table, value);
		}
	}


	/**
	 * Without a validate closure the value passes through unchanged. Otherwise the closure's
	 * return value replaces it, using the same argument layout as set.
	 */
	public Object validate(Object value, Object[] args) {
		Object v = value;
		Object[] vararg;
		if (validator != null) {
			if (args != null) {
				vararg = new Object[args.length + 2];
				vararg[0] = table;
				vararg[1] = value;
				System.arraycopy(args, 0, vararg, 2, args.length);
				v = mPlatform.callClosure(validator, CALL_TIMEOUT, vararg);
			} else {
				v = mPlatform.callClosure(validator, CALL_TIMEOUT, table, value);
			}
			return v;
		} else {
			return value;
		}
	}

	
	/**
	 * True only for an exported model whose args table held at least one table entry.
	 */
	public boolean hasArgs() {
		return (mArgs != null && mArgs.size() > 0);
	}


	/**
	 * Callers need a model whose args were parsed, since mArgs stays null otherwise. A child
	 * without a reset closure is logged and skipped, and the loop moves on to the next child.
	 */
	public void resetArgs() {
		for (Model m : mArgs) {
			try {
				LuaClosure resetter = assertFunction(m.table, "reset");
				mPlatform.callClosure(resetter, CALL_TIMEOUT, m.table);
			} catch (InstantiationException e) {
				System.out.println("InstantiationException:"+e.getMessage());
			}
		}
	}


	public List<Model> getArgs() {
		return mArgs;
	}


	/**
	 * Read live from the table; anything other than a Lua boolean, including nil, counts as true.
	 * The same holds for enabled below.
	 */
	public boolean shown() {
		Object x = table.rawget("shown");
		return x instanceof Boolean ? (Boolean)x : true;
	}


	public boolean enabled() {
		Object x = table.rawget("enabled");
		return x instanceof Boolean ? (Boolean)x : true;
	}
	
	
	/**
	 * Two null arrays match. Otherwise the arrays must have the same length and each element of
	 * args1 must be non-null and equal its partner. So {"a"} matches {"a"}, while {null} does not
	 * match {null}.
	 */
	private boolean equalArgs(Object[] args1, Object[] args2) {
		if (args1 == null && args2 == null) {
			return true;
		} else if (args1 == null || args2 == null || args1.length != args2.length) {
			return false;
		} else {
			for (int i=0 ; i<args1.length ; i++) {
				if (args1[i] == null || !args1[i].equals(args2[i])) {
					return false;
				}
			}
			return true;
		}
	}


	/**
	 * Notifies all listeners of the updated value
	 */
	public synchronized void notify(Object value, Object[] args) {
		// Runs under the model's lock, so watch and unwatch cannot change the map mid-loop;
		// listeners run on the caller's thread while the lock is held.
		for (Map.Entry<Listener, Object[]> entry : mListeners.entrySet()) {
            Listener listener = entry.getKey();
            Object[] listenerArgs = entry.getValue();
            if (equalArgs(args, listenerArgs)) {
            	listener.onValueChange(this, value);
            }
        }		
	}


	/**
	 * Notifies all listeners of state changes (enabled, visible).
	 */
	public synchronized void notify(boolean enabled, boolean shown, Object[] args) {
		// Uses the same matching as the value notify: only listeners whose watched args pass
		// equalArgs hear the state change.
		for (Map.Entry<Listener, Object[]> entry : mListeners.entrySet()) {
            Listener listener = entry.getKey();
            Object[] listenerArgs = entry.getValue();
            if (equalArgs(args, listenerArgs)) {
            	listener.onStateChange(this, enabled, shown);
            }
        }		

	}


	/**
	 * A listener is called only when the args later given to notify pass equalArgs against these;
	 * null matches only null.
	 */
	public synchronized void watch(Listener l, Object[] args) {
		mListeners.put(l, args);
	}


	public synchronized void unwatch(Listener l) {
		mListeners.remove(l);
	}

}
