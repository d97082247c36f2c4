/*
 * Each converter checks the runtime type of a loosely typed value and returns a typed result.
 * anyToInt is built on anyToDouble, so text and numbers share one parsing path.
 */
package com.norletor.commonframework.hardware;

/**
 * Conversions of raw JSON values to the typed results of {@link Hardware}. A value that does not
 * convert gives the matching Hardware DEFAULT_* constant.
 */
public final class Conversions {

	private Conversions() {
	}

	/** True for true, a non-zero number, or the text "true"; otherwise {@link Hardware#DEFAULT_BOOL}. */
	public static boolean anyToBool(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		// Any non-zero number is true, including fractions such as 0.5 and NaN, since NaN != 0
		// holds.
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		// parseBoolean ignores case, so "TRUE" is true, while "1" or "yes" gives false rather than
		// the default.
		if (value instanceof CharSequence) return Boolean.parseBoolean(value.toString().trim());
		return Hardware.DEFAULT_BOOL;
	}

	/** A whole number within int range, as a number or text; otherwise {@link Hardware#DEFAULT_INT}. */
	public static int anyToInt(Object value) {
		double d = anyToDouble(value);
		// Fractions and out-of-range values are rejected. For example, 2.5 fails the rint check,
		// 3e9 exceeds Integer.MAX_VALUE, and NaN fails because it never equals itself. The text "
		// 42 " parses to 42.0 and returns 42.
		if ((d == Math.rint(d)) && (d >= Integer.MIN_VALUE) && (d <= Integer.MAX_VALUE)) {
			return (int) d;
		}
		return Hardware.DEFAULT_INT;
	}

	/** A number, or text holding one; otherwise {@link Hardware#DEFAULT_DOUBLE}. */
	public static double anyToDouble(Object value) {
		if (value instanceof Number) return ((Number) value).doubleValue();
		if (value instanceof CharSequence) {
			try {
				return Double.parseDouble(value.toString().trim());
			} catch (NumberFormatException e) {
				return Hardware.DEFAULT_DOUBLE;
			}
		}
		return Hardware.DEFAULT_DOUBLE;
	}

	/** The text of a String or character value; otherwise {@link Hardware#DEFAULT_STRING}. */
	public static String anyToString(Object value) {
		if ((value instanceof CharSequence) || (value instanceof Character)) return value.toString();
		return Hardware.DEFAULT_STRING;
	}
}
