/*
 * Loads a panel-specific JSON configuration once, caches it, and serves typed lookups addressed by
 * dot-separated paths. Every static accessor goes through root(), which parses the file under
 * /data, then the one under /vendor, and falls back to an empty object. JsonObject.select walks
 * nested objects and returns a JsonValue bound to the parent object and key, or to an array and
 * index. JsonValue converts that raw content on demand. When a path is absent, the Legacy
 * overloads consult dflt and then alt in order. The cached root is static state guarded by the
 * class lock and replaceable through adoptRoot.
 */
package com.norletor.commonframework.hardware;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

/**
 * Class providing easy access to the panel-specific JSON configuration file.
 */
public final class Hardware {
	/**
	 * Log tag shared by every message written by the parsing methods.
	 */
	static final String TAG = "HardwareJson";

	/** The result of calling {@link #intValue(String)} or
	 * {@link JsonValue#asInt()} when the path does not exist, or the result is not a
	 * valid integer (or zero). */
	public static final int DEFAULT_INT = 0;

	/** The result of conversions greater than {@code int} when the path does not exist
	 * (or no data found), or the result is not a valid numeric value. */
	public static final double DEFAULT_DOUBLE = Double.NaN;

	/** The result of calling {@link #stringValue(String)} when the path does not exist, or
	 * the result is not a String object. */
	public static final String DEFAULT_STRING = null;

	/** The result of conversions other than {@code String}, {@code int}, and {@code double}
	 * when the path does not exist or the result is false or zero. */
	public static final boolean DEFAULT_BOOL = false;

	// Internal cache of the BoardId file as a Java structure
	private static JsonObject root = null;


	/** Root of the JSON file tree structure. Will always return a JsonObject, even if
	 * the contents are empty */
	@Nonnull
	public synchronized static JsonObject root() {
		// Once root is non-null every call returns the same object; only adoptRoot can reset it,
		// and both methods hold the class lock.
		if (root != null) return root;
		// The /data copy is tried first, so when both files parse it takes precedence over the
		// /vendor copy.
		JsonObject obj = parseFile("/data/panelspecific/hw.json");
		if (obj != null) {
			root = obj;
		} else {	// File does not exist, or not parseable
			obj = parseFile("/vendor/panelspecific/hw.json");
			if (obj != null) {
				root = obj;
			} else {
				// An empty wrapper has a null obj, so every select returns JsonValue.NULL; because
				// root is now set, neither file is read again on later calls.
				root = new JsonObject();
			}
		}
		return root;
	}

	/**
	 * Use this object in place of the board ID file.
	 * Passing Null for the parameter will cede responsibility back to the file.
	 */
	public synchronized static @Nullable JsonObject adoptRoot(@Nullable JsonObject init) {
		// Passing null clears the cache so the next root() call rereads the files; a non-null init
		// is served to all static lookups. The argument is returned as given.
		return root = init;
	}

	/** Create a JSON hierarchy from a JSON-formatted string.
	 * @param jsonData String holding the contents of the entire JSON data.
	 * @return the parsed data, or {@code null} if the data cannot be parsed
	 * @see #parseFile(String) */
	@Nullable
	public static JsonObject parseJson(String jsonData) {
		try {
			// The JSONObject constructor throws JSONException for malformed text or text whose top
			// level is not an object, such as "[1,2]".
			return new JsonObject(new JSONObject(jsonData));
		} catch (JSONException e) {
			Log.e(TAG, "Parse exception in provided JSON-formatted data", e);
			return null;
		}
	}

	/** Create a JSON hierarchy from a file.
	 * @param path path of the file containing the JSON data
	 * @return the parsed data, or {@code null} if the file does not exist, cannot be read, or has
	 *  an parse error.
	 * @see #parseJson(String) */
	@Nullable
	public static JsonObject parseFile(String path) {
		// Declared outside the try so the finally block can close it whichever catch runs.
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader(
					new FileInputStream(path),
					StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so they are re-added; the parser treats them
				// as whitespace.
				sb.append(line).append('\n');
			}
			JSONObject top = new JSONObject(sb.toString());
			// A missing or empty $id only produces a warning; the parsed data is still returned.
			String id = top.optString("$id", "");
			if (id.isEmpty()) {
				Log.w(TAG, String.format(Locale.ROOT,
						"File %s exists but contains no non-empty $id string value", path));
			}
			return new JsonObject(top);
		} catch (JSONException e) {
			Log.e(TAG, String.format(Locale.ROOT, "Parse exception: %s", path), e);
			return null;
		} catch (FileNotFoundException e) {
			Log.w(TAG, String.format(Locale.ROOT, "File not found: %s", path), e);
			return null;
		} catch (IOException e) {
			Log.e(TAG, String.format(Locale.ROOT, "I/O error while reading %s", path), e);
			return null;
		} finally {
			// Close failures are swallowed so they never replace the value already being returned.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e2) {
					// gobble shutdown exception
				}
			}
		}
	}

	/** Use a specified path to retrieve a boolean value. */
	public static boolean boolValue(@Nullable String path) {
		// The first call to any of these accessors triggers the file load inside root().
		return root().select(path).asBool();
	}

	/** Use a specified path to retrieve a boolean value, or a synonymous "legacy" value if not present. */
	public static boolean boolValue(@Nullable String path,
			@Nonnull Legacy dflt, Legacy... alt) {
		return root().select(path).asBool(dflt, alt);
	}

	/** Use a specified path to retrieve an int value. */
	public static int intValue(@Nullable String path) {
		return root().select(path).asInt();
	}

	/** Use a specified path to retrieve an int value, or a synonymous "legacy" value if not present. */
	public static int intValue(@Nullable String path,
			@Nonnull Legacy dflt, Legacy... alt) {
		return root().select(path).asInt(dflt, alt);
	}

	/** Use a specified path to retrieve a double value. */
	public static double doubleValue(@Nullable String path) {
		return root().select(path).asDouble();
	}

	/** Use a specified path to retrieve a double value, or a synonymous "legacy" value if not present. */
	public static double doubleValue(@Nullable String path,
			@Nonnull Legacy dflt, Legacy... alt) {
		return root().select(path).asDouble(dflt, alt);
	}

	/** Use a specified path to retrieve a String value. */
	@Nullable
	public static String stringValue(@Nullable String path) {
		return root().select(path).asString();
	}

	/** Use a specified path to retrieve a String value, or a synonymous "legacy" value if not present. */
	@Nullable
	public static String stringValue(@Nullable String path,
			@Nonnull Legacy dflt, Legacy... alt) {
		return root().select(path).asString(dflt, alt);
	}

	/** Use a specified path to retrieve a String value. If no value retrieved,
	 * substitute a "" value */
	@Nonnull
	public static String nonNullStringValue(@Nullable String path) {
		// Equivalent to asNonNullString() on the selected value: a missing path or a non-string
		// result becomes "".
		final String stringValue = root().select(path).asString();
		return (stringValue != null) ? stringValue : "";
	}

	/** Use a specified path to retrieve a String value, or a synonymous "legacy" value if not present.
	 *  If no value retrieved, substitute a "" value */
	@Nonnull
	public static String nonNullStringValue(@Nullable String path,
			@Nonnull Legacy dflt, Legacy... alt) {
		// A legacy value that matches but yields null is also turned into "".
		return root().select(path).asNonNullString(dflt, alt);
	}

	/** Use a specified path to retrieve a JSON object. If no value retrieved,
	 * substitute a {Null} value. NOTE: this may return what appears initially to be a valid
	 * object, but calling methods on it will yield unexpected results and/or exceptions. If in
	 * doubt, call {@link JsonObject#equals(Object)} with {@link JsonObject#NULL} as the
	 * parameter. */
	@Nonnull
	public static JsonObject objectValue(@Nullable String path) {
		// A missing path and a value that is not an object both give JsonObject.NULL.
		return root().select(path).asObject();
	}

	/** Use a specified path to retrieve a JSON array. If no value retrieved, substitute
	 * a {Null} value. As with {@link #objectValue(String)}, it is safest to compare any return
	 * value with {@link JsonArray#NULL}. */
	@Nonnull
	public static JsonArray arrayValue(@Nullable String path) {
		return root().select(path).asArray();
	}

	/** Use a specified path to retrieve the value held at define path. Use methods of
	 * the return object to retrieve a more specific typed value. If no value retrieved,
	 * substitute a {Null} value (e.g. return from {@link JsonValue#isNull()}). */
	@Nonnull
	public static JsonValue value(@Nullable String path) {
		// The returned JsonValue holds references into the cached tree rather than a snapshot of
		// the value.
		return root().select(path);
	}

	/** Use a specified path to retrieve a Status value */
	@Nonnull
	public static Status statusValue(@Nullable String path) {
		// Without a legacy fallback a missing path parses as UNAVAILABLE.
		return root().select(path).asStatus();
	}

	/** Use a specified path to retrieve a Status value, or a synonymous "legacy" value if not present. */
	@Nonnull
	public static Status statusValue(@Nullable String path,
			@Nonnull Legacy dflt, Legacy... alt)
	{
		return root().select(path).asStatus(dflt, alt);
	}




	/**
	 * The base level object in an JSON file (an unnamed collection of key-value pairs).
	 */
	public static final class JsonObject {
		/**
		 * Shared sentinel with a null obj, so isNull() is true for it.
		 */
		public static final JsonObject NULL = new JsonObject();
		@Nullable public final JSONObject obj;

		JsonObject() { obj = null; }
		JsonObject(@Nullable JSONObject obj) { this.obj = obj; }

		/** Returns true if this represents an empty or {null} object */
		public boolean isNull() {
			// A missing JSONObject and one that compares equal to null or JSONObject.NULL are all
			// treated as the null object.
			return (obj == null) || obj.equals(null) || obj.equals(JSONObject.NULL);
		}

		@Override public int hashCode() {
			return (obj != null) ? obj.hashCode() : 0;
		}

		/** Equality test based on underlying JSON object, not data symantics */
		@Override public boolean equals(@Nullable Object other) {
			if (other instanceof JsonObject) {
				JsonObject that = (JsonObject) other;
				// Two null wrappers compare equal regardless of which null form each holds.
				if (isNull()) return that.isNull();
				else if (that.isNull()) return false;
				else return this.obj.equals(that.obj);
			} else if (other instanceof JSONObject) {
				JSONObject that = (JSONObject) other;
				// A null wrapper equals a raw JSONObject only when JSONObject.NULL considers them
				// equal.
				if (isNull()) return JSONObject.NULL.equals(that);
				else if (JSONObject.NULL.equals(that)) return false;
				else return this.obj.equals(that);
			} else report: {
				// A null wrapper equals a plain null reference: break leaves the labelled block
				// and reaches return true; any other type is unequal.
				if (isNull() && (other == null)) break report;
				else return false;
			}
			return true;
		}

		@Override
		public @Nonnull String toString() {
			// The null object prints as the literal "null" rather than throwing.
			return !isNull() ? obj.toString() : "null";
		}

		/** Get a specific value within the repository.
		 * @param path an absolute name "path" using dot-notation to select a specific child attribute.
		 * 				For example, {@code root.select("features.ledBrightness.min")}
		 * @return Anything held at the given path is returned. If the path does not exist,
		 * 			a {Null} value is returned.
		 * @see Hardware#doubleValue(String) */
		@Nonnull
		public JsonValue select(@Nullable String path) {
			// A null or empty path, or a null root, short-circuits to JsonValue.NULL without
			// splitting.
			if ((path == null) || path.isEmpty() || isNull()) return JsonValue.NULL;
			// Splits on a literal dot; for example "features.ledBrightness.min" gives three terms,
			// and a trailing dot is dropped by split.
			String[] terms = path.split("\\.");
			// Nested objects along search path, up to point where string path
			// does not match the JSON structure.
			JSONObject child = obj;
			int idx = 0;
			// Descends through every term except the last; optJSONObject yields null for a missing
			// or non-object child, which ends the walk.
			while ((child != null) && (idx < terms.length - 1)) {
				child = child.optJSONObject(terms[idx]);
				++idx;
			}
			// Examine optional value defined by the final node in the path.
			if ((child == null) || !child.has(terms[terms.length - 1])) {
				return JsonValue.NULL;
			}
			// The result keeps the parent object and key, so conversions read whatever that key
			// holds when they run.
			return new JsonValue(child, terms[terms.length - 1]);
		}

		/** List only the properties in the root record. Does not include properties on any
		 * child objects or arrays */
		@Nonnull
		public List<String> properties() {
			ArrayList<String> props = new ArrayList<>();
			if (!isNull()) {
				// Lists only top-level keys in the order the JSON library's keys() iterator gives
				// them; a null object yields an empty list.
				Iterator iter = obj.keys();
				while (iter.hasNext()) {
					props.add(iter.next().toString());
				}
			}
			return props;
		}
	}


	public static final class JsonArray implements Iterable<JsonValue> {
		/**
		 * Sentinel with a null arr; length() is 0 and iteration yields nothing.
		 */
		public static final JsonArray NULL = new JsonArray();
		@Nullable public final JSONArray arr;

		/** Construct Null instance */
		JsonArray() { arr = null; }

		JsonArray(@Nullable JSONArray arr) { this.arr = arr; }

		/** Determines whether the array is empty. */
		public boolean isEmpty() {
			return (arr == null) || (arr.length() == 0);
		}

		public int length() {
			return (arr != null) ? arr.length() : 0;
		}

		@Nullable
		public JsonValue get(int idx) {
			// An out-of-range or negative index returns null instead of throwing; MyIterator only
			// asks for indices below its captured size.
			return ((arr != null) && (idx >= 0) && (idx < arr.length()))
						? new JsonValue(arr, idx) : null;
		}

		@Override @Nonnull
		public Iterator<JsonValue> iterator() {
			return new MyIterator();
		}

		/** Return an {@link Iterable} collection that will only iterate on
		 * JSON object type elements within the array. */
		@Nonnull
		public Iterable<JsonObject> objects() {
			// Each iterator() call on the result starts a fresh pass over this array.
			return new ObjectIterator(this);
		}

		/**
		 * Plays two roles chosen by constructor: the Iterable form only hands out iterators, and
		 * the Iterator form only iterates; using the other role throws IllegalStateException.
		 */
		private static class ObjectIterator implements Iterable<JsonObject>, Iterator<JsonObject> {
			// Hold only one of the following iterables for use in a specifically typed iteration.
			@Nullable private final Iterable<JsonValue> able;
			@Nullable private final Iterator<JsonValue> iter;

			ObjectIterator(@Nullable Iterable<JsonValue> iter) {
				this.able = iter;
				this.iter = null;
			}

			ObjectIterator(@Nullable Iterator<JsonValue> iter) {
				this.iter = iter;
				this.able = null;
			}

			@Override @Nonnull
			public Iterator<JsonObject> iterator() {
				if (able != null) return new ObjectIterator(able.iterator());
				else throw new IllegalStateException("Iterator is not iterable");
			}

			@Override public void remove() {
				throw new UnsupportedOperationException();
			}

			@Override public boolean hasNext() {
				if (iter != null) return iter.hasNext();
				else throw new IllegalStateException("Iterable is not an iterator");
			}

			@Override @Nonnull
			public JsonObject next() {
				// Each element is converted with asObject(), so an element that is not an object
				// comes back as JsonObject.NULL.
				if (iter != null) return iter.next().asObject();
				else throw new IllegalStateException("Iterable is not an iterator");
			}
		}

		private class MyIterator implements Iterator<JsonValue> {
			private int idx = 0;
			/**
			 * Size is captured when iteration starts, so elements appended later are not visited.
			 */
			private final int size = JsonArray.this.length();
			@Override public boolean hasNext() { return idx < size; }
			@Override public void remove() {
				throw new UnsupportedOperationException();
			}
			@Override @Nonnull public JsonValue next() {
				// Post-increment returns the element at the current index and then advances, e.g.
				// idx 0 yields element 0 and leaves idx at 1.
				if (idx < size) return JsonArray.this.get(idx++);
				else throw new NoSuchElementException();
			}
		}
	}


	/**
	 * The "leaf" node along a path, holding a single value.
	 */
	public static final class JsonValue {
		/**
		 * Sentinel with neither an object nor an array set and index -1, so isNull() is true.
		 */
		public static final JsonValue NULL = new JsonValue();
		/**
		 * Exactly one of obj/key or arr/index is populated by each constructor; the other pair
		 * stays null or -1.
		 */
		@Nullable public final JSONObject obj;	// Search refined to this object
		@Nullable public final String key;	// find value held in the object at this key
		@Nullable public final JSONArray arr;	// Search refined to this array
		public final int index;	// find value at this index in the array.

		JsonValue() {
			obj = null; key = null;
			arr = null; index = -1;
		}

		JsonValue(@Nonnull JSONObject obj, @Nonnull String key) {
			this.obj = obj; this.key = key;
			this.arr = null; this.index  = -1;
		}

		JsonValue(@Nonnull JSONArray arr, int index) {
			this.obj = null; this.key = null;
			this.arr = arr; this.index = index;
		}

		@Override public int hashCode() {
			// XOR-combines only the populated pair, so the NULL sentinel hashes to 0.
			int result = 0;
			if (obj != null) {
				result ^= obj.hashCode();
				if (key != null) result ^= key.hashCode();
			}
			if (arr != null) {
				result ^= arr.hashCode();
				result ^= index;
			}
			return result;
		}

		/** Determines if this value holds or indicates {null} */
		public boolean isNull() {
			// For array-backed values, JSONArray.isNull is true for a JSON null and for an index
			// past the end.
			if (arr != null) {
				return arr.isNull(index);
			}
			// An object-backed value is null when the key is missing or holds JSON null.
			return (obj == null) 
					|| obj.equals(JSONObject.NULL) 
					|| obj.isNull(key);
		}

		/** Determines whether this value is actually defined (i.e. contains something with a
		 * distinct definition, rather than either not existing, or solely retains a {@code null}
		 * value). */
		public boolean isDefined() {
			// JSONObject.NULL.equals(null) is true, so array-backed values and the sentinel take
			// the else branch; an explicit JSON null under the key still counts as defined.
			if (!JSONObject.NULL.equals(obj)) {
				return obj.has(key);
			} else {
				// The sentinel has no array, so it is never defined.
				return (arr != null) && (index < arr.length());
			}
		}

		@Nullable
		public Object content() {
			Object o = null;
			// Uses the same branch test as isDefined, so the sentinel yields null.
			if (!JSONObject.NULL.equals(obj)) {
				o =  obj.opt(key);
			} else if (arr != null) {
				o = arr.opt(index);
			}
			return o;
		}

		public boolean isBool() {
			return content() instanceof Boolean;
		}

		/**
		 * Only a Long that fits in an int passes, e.g. 5L passes but 3000000000L does not.
		 */
		private static boolean isIntegerLong(Object obj) {
			if (obj instanceof Long) {
				long l = (Long) obj;
				return (l >= Integer.MIN_VALUE) && (l <= Integer.MAX_VALUE);
			}
			return false;
		}

		public boolean isInt() {
			Object obj = content();
			return ((obj instanceof Integer) || (obj instanceof Short) || isIntegerLong(obj));
		}

		public boolean isDouble() {
			Object obj = content();
			// Any Long counts here regardless of magnitude, while an Integer does not.
			return ((obj instanceof Double) || (obj instanceof Float) || (obj instanceof Long));
		}

		public boolean isNumber() {
			Object obj = content();
			return (obj instanceof Integer)
					|| (obj instanceof Double)
					|| (obj instanceof Short)
					|| (obj instanceof Long)
					|| (obj instanceof Float);
		}

		public boolean isString() {
			Object obj = content();
			return (obj instanceof CharSequence) || (obj instanceof Character);
		}

		/**
		 * Besides real numbers, accepts any string Double.valueOf parses, such as "1.5e3"; a null
		 * string raises NullPointerException, which is caught and reported as false.
		 */
		public boolean isNumeric() {
			if (isNumber()) return true;
			try {
				Double.valueOf(asString());
			} catch (NumberFormatException | NullPointerException ex) {
				return false;
			}
			return true;
		}

		public boolean isObject() {
			if (obj != null) {
				// optJSONObject returns null for a missing or non-object entry, and
				// JSONObject.NULL.equals(null) is true, so those cases report false.
				return !JSONObject.NULL.equals(obj.optJSONObject(key));
			} else if (arr != null) {
				return !JSONObject.NULL.equals(arr.optJSONObject(index));
			}
			return false;
		}

		public boolean isArray() {
			if (obj != null) {
				return obj.optJSONArray(key) != null;
			} else if (arr != null) {
				return arr.optJSONArray(index) != null;
			}
			return false;
		}

		@Nullable
		public Object asInternalObject() {
			// Returns the raw stored value without conversion; the sentinel yields null.
			if ((obj != null) && !obj.equals(JSONObject.NULL)) {
				return obj.opt(key);
			} else if (arr != null) {
				return arr.opt(index);
			}
			return null;
		}

		public boolean asBool() {
			return Conversions.anyToBool(asInternalObject());
		}

		public boolean asBool(@Nonnull Legacy dflt, Legacy... alt) {
			// Because isDefined uses has(), an explicit JSON null is converted here instead of
			// falling back to legacy values.
			if (isDefined()) {
				return asBool();
			}
			// dflt is checked first, then alt in the order given; the first match wins and no
			// match gives DEFAULT_BOOL.
			if (dflt.matches()) {
				return dflt.boolValue();
			}
			for (Legacy l : alt) {
				if (l.matches()) {
					return l.boolValue();
				}
			}
			return DEFAULT_BOOL;
		}

		public int asInt() {
			return Conversions.anyToInt(asInternalObject());
		}

		public int asInt(@Nonnull Legacy dflt, Legacy... alt) {
			if (isDefined()) {
				return asInt();
			}
			// Same fallback order as asBool, ending in DEFAULT_INT.
			if (dflt.matches()) {
				return dflt.intValue();
			}
			for (Legacy l : alt) {
				if (l.matches()) {
					return l.intValue();
				}
			}
			return DEFAULT_INT;
		}

		public double asDouble() {
			return Conversions.anyToDouble(asInternalObject());
		}

		public double asDouble(@Nonnull Legacy dflt, Legacy... alt) {
			if (isDefined()) {
				return asDouble();
			}
			if (dflt.matches()) {
				return dflt.doubleValue();
			}
			for (Legacy l : alt) {
				if (l.matches()) {
					return l.doubleValue();
				}
			}
			// NaN never equals itself, so callers must test this result with Double.isNaN.
			return DEFAULT_DOUBLE;
		}

		@Nullable
		public String asString() {
			return Conversions.anyToString(asInternalObject());
		}

		@Nullable
		public String asString(@Nonnull Legacy dflt, Legacy... alt) {
			if (isDefined()) {
				return asString();
			}
			// Same fallback order; a match may still yield null, as does no match at all.
			if (dflt.matches()) {
				return dflt.stringValue();
			}
			for (Legacy l : alt) {
				if (l.matches()) {
					return l.stringValue();
				}
			}
			return DEFAULT_STRING;
		}

		@Nonnull
		public String asNonNullString() {
			String str = asString();
			return (str != null) ? str : "";
		}

		@Nonnull
		public String asNonNullString(@Nonnull Legacy dflt, Legacy... alt) {
			String str = null;
			// Unlike asString, each branch result is folded to "" below, including a null from a
			// matching legacy value.
			if (isDefined()) {
				str = asNonNullString();
			} else if (dflt.matches()) {
				str = dflt.stringValue();
			} else for (Legacy l : alt) {
				if (l.matches()) {
					str = l.stringValue();
					// Stops at the first matching alternative so later matches cannot override it.
					break;
				}
			}
			return (str != null) ? str : "";
		}

		@Nonnull
		public Status asStatus() {
			// parseStatus receives a String or null here, so its Boolean and Number branches never
			// apply; only the four names, in any case, give something other than UNAVAILABLE.
			return Status.parseStatus(asString());
		}

		@Nonnull
		public Status asStatus(@Nonnull Legacy dflt, Legacy... alt) {
			if (isDefined()) {
				return asStatus();
			}
			if (dflt.matches()) {
				// The raw legacy value is passed, so the Boolean and Number branches of
				// parseStatus may apply on this path.
				return Status.parseStatus(dflt.value());
			}
			for (Legacy l : alt) {
				if (l.matches()) {
					return Status.parseStatus(l.value());
				}
			}
			// With no defined value and no matching legacy entry the feature counts as
			// unavailable.
			return Status.UNAVAILABLE;
		}

		@Nonnull
		public JsonObject asObject() {
			// JSON null and missing values short-circuit before any lookup.
			if (isNull()) return JsonObject.NULL;
			JSONObject obj = null;
			if (this.obj != null) {
				obj = this.obj.optJSONObject(key);
			} else if (arr != null) {
				obj = arr.optJSONObject(index);
			}
			// Avoid the {null} issues with cache of parsed JSON
			if ((obj == null) || JSONObject.NULL.equals(obj)) {
				return JsonObject.NULL;
			}
			return new JsonObject(obj);
		}

		@Nonnull
		public JsonArray asArray() {
			if (isNull()) return JsonArray.NULL;
			JSONArray arr = null;
			if (this.obj != null) {
				arr = this.obj.optJSONArray(key);
			} else if (this.arr != null) {
				arr = this.arr.optJSONArray(index);
			}
			// A value that exists but is not an array also gives the sentinel.
			if (arr == null) {
				return JsonArray.NULL;
			}
			return new JsonArray(arr);
		}

		/** Provide an array representation of any value. If the underlying json node is already
		 * an array, return exactly that. If not, construct a single-element array holding this
		 * object. If this object is "Null" return an empty array. */
		@Nonnull
		public JsonArray asVector() {
			// A JSON null or missing value yields an empty array rather than a one-element array
			// holding null.
			if (isNull()) return JsonArray.NULL;
			JSONArray arr = null;
			if (this.obj != null) {
				arr = this.obj.optJSONArray(key);
			} else if (this.arr != null) {
				arr = this.arr.optJSONArray(index);
			}
			// A scalar is wrapped, e.g. a stored 5 becomes [5] and "x" becomes ["x"].
			if (arr == null) {
				try {
					if ((this.obj != null) && this.obj.has(key)) {
						arr = new JSONArray().put(this.obj.get(key));
					} else if ((this.arr != null) && (index < this.arr.length())) {
						arr = new JSONArray().put(this.arr.get(index));
					}
				} catch (JSONException ex) {
					// If get or put throws, the value falls through to the empty sentinel.
					arr = null;
				}
			}

			return (arr != null) ? new JsonArray(arr) : JsonArray.NULL;
		}		

	}

	/**
	 * Symbolic indication of whether a component or feature is available.
	 */
	public enum Status {
		/**
		 * Numeric levels are ordered, so the predicates below compare intValue against them.
		 */
		UNAVAILABLE(0),
		OPTIONAL(1), 
		RECOMMENDED(2), 
		REQUIRED(3);

		public final int intValue;

		Status(int num) { this.intValue = num; }

		/**
		 * RECOMMENDED and REQUIRED default to on; only OPTIONAL and RECOMMENDED are
		 * user-changeable, and any level above 0 is available.
		 */
		public boolean isDefaultOn() { return intValue >= RECOMMENDED.intValue; }
		public boolean isAvailable() { return intValue > 0; }
		public boolean isUserChangeable() { return (intValue == OPTIONAL.intValue) || (intValue == RECOMMENDED.intValue); }

		public static @Nonnull Status parseStatus(@Nullable Object value) {
			if (value == null) return UNAVAILABLE;
			// true maps to RECOMMENDED and false to OPTIONAL, so a boolean always means the
			// feature is available.
			if (value instanceof Boolean) return ((Boolean) value) ? RECOMMENDED : OPTIONAL;
			if  (value instanceof Number) {
				// intValue truncates fractions, e.g. 2.7 gives 2 and RECOMMENDED; any value of 3
				// or more gives REQUIRED and any value of 0 or less gives UNAVAILABLE.
				int num = ((Number) value).intValue();
				if (num <= 0) return UNAVAILABLE;
				else if (num == 1) return OPTIONAL;
				else if (num == 2) return RECOMMENDED;
				else return REQUIRED;
			}
			String str = value.toString();
			// Matching ignores case; an empty or unrecognised string maps to UNAVAILABLE.
			if ((str == null) || str.isEmpty() || "unavailable".equalsIgnoreCase(str)) return UNAVAILABLE;
			else if ("required".equalsIgnoreCase(str)) return REQUIRED;
			else if ("recommended".equalsIgnoreCase(str)) return RECOMMENDED;
			else if ("optional".equalsIgnoreCase(str)) return OPTIONAL;
			else return UNAVAILABLE;
		}
	}

}
