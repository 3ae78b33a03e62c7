/*
 * Converts an ordered list of argument values between Object arrays, Android Bundles and JSON
 * array text. Bundles hold each value under its index written as a decimal string, and only
 * strings, numbers and booleans are kept, with every number widened to a double. The JSON parsers
 * log and return null on malformed text.
 */
package com.torrenix.panoptic.driver;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

import trikita.log.Log;

public class ArgsSerializer {

	private static final String tag = "ArgsSerializer";

	/**
	 * Converts array of objects to android's Bundle.
	 */
	public static Bundle toBundle(Object[] args) {
		Bundle b = new Bundle(args.length);

		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof String) {
				// Element 2 lands under the key "2"; values of any other type, null included, get
				// no entry.
				b.putString("" + i, args[i].toString());
			} else if (args[i] instanceof Number) {
				b.putDouble("" + i, ((Number) args[i]).doubleValue());
			} else if (args[i] instanceof Boolean) {
				b.putBoolean("" + i, ((Boolean) args[i]).booleanValue());
			}
		}
		return b;
	}

	public static Bundle toBundle(String json) {
		try {
			JSONArray arr = new JSONArray(json);
			Bundle b = new Bundle(arr.length());
			for (int i = 0; i < arr.length(); i++) {
				if (arr.get(i) != null) {
					if (arr.get(i) instanceof String) {
						b.putString("" + i, arr.get(i).toString());
					} else if (arr.get(i) instanceof Number) {
						b.putDouble("" + i, ((Number) arr.get(i)).doubleValue());
					} else if (arr.get(i) instanceof Boolean) {
						b.putBoolean("" + i, ((Boolean) arr.get(i)).booleanValue());
					}
				}
			}
			return b;
		} catch (JSONException e) {
			Log.d(tag, "failed to convert args to array of objects");
		}
		// Reached only when parsing fails, so the caller gets null rather than an empty Bundle.
		return null;
	}

	/**
	 * Converts array of objects to JSON string that represents array of
	 * objects.
	 */
	public static String toJson(Object[] args) {
		JSONArray arr = new JSONArray();
		for (int i = 0; i < args.length; i++) {
			arr.put(args[i]);
		}
		return arr.toString();
	}

	/**
	 * Converts android's Bundle to array of objects
	 */
	public static Object[] toArray(Bundle b) {
		// Expects keys "0" through size minus one, as toBundle writes when it keeps every element;
		// a missing index reads back as null.
		Object[] args = new Object[b.size()];

		for (int i = 0; i < b.size(); i++) {
			args[i] = b.get("" + i);
		}
		return args;
	}

	/**
	 * Converts json string that represents array of objects to array of
	 * objects.
	 */
	public static Object[] toArray(String json) {
		try {
			JSONArray arr = new JSONArray(json);
			Object[] args = new Object[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				if (arr.get(i) instanceof Number) {
					// Integers in the text are widened here, so [1, true, "a"] becomes 1.0, true
					// and "a".
					args[i] = ((Number) arr.get(i)).doubleValue();
				} else if (arr.get(i) instanceof Boolean) {
					args[i] = ((Boolean) arr.get(i)).booleanValue();
				} else {
					args[i] = arr.get(i);
				}
				Log.d(tag, "arg[" + i + "] type =" + arr.get(i).getClass().getName());
			}
			return args;
		} catch (JSONException e) {
			Log.d(tag, "failed to convert args to array of objects");
		}
		return null;
	}

	/**
	 * Converts android's Bundle to JSON string that represents array of
	 * objects.
	 */
	public static String toJson(Bundle b) {
		JSONArray args = new JSONArray();
		for (int i = 0; i < b.size(); i++) {
			args.put(b.get("" + i));
		}
		return args.toString();
	}

	/**
	 * Builds a plain text "name: value, ..." from JSON arrays of arg values
	 * and arg names.
	 */
	public static String toString(String argValuesJson, String argNamesJson) {
		StringBuilder args = new StringBuilder(); 
		try {
			JSONArray values = new JSONArray(argValuesJson);
			JSONArray names = new JSONArray(argNamesJson);
			
			// This is not a JSONException, so it escapes the catch below to the caller.
			if (values.length() != names.length()) {
				throw new RuntimeException("Numbers of model arg names and values not matched");
			}
			
			boolean first = true;
			for (int i = 0; i < names.length(); i++) {
				if (first) {
					first = false;
				} else {
					args.append(", ");
				}
				// Names ["w","h"] with values [4,"x"] give "w: 4, h: x".
				args.append(names.getString(i)).append(": ").append(values.get(i).toString());
			}
			return args.toString();
		} catch (JSONException e) {
			Log.d(tag, "Failed to convert args to a plain text");
		}
		// After a parse error the text built so far is returned, which is empty when either array
		// fails to parse.
		return args.toString();
	}

}
