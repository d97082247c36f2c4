/*
 * Implementers supply only matches and value. The typed defaults pass value through Conversions,
 * so a legacy value converts by the same rules as a JSON value.
 */
package com.norletor.commonframework.hardware;

/**
 * A synonymous "legacy" source of a {@link Hardware} value, handed in by the caller for when the
 * JSON path is not defined. The first Legacy that matches gives the value.
 */
public interface Legacy {

	/** @return true when this legacy source holds the value */
	boolean matches();

	/** @return the raw legacy value */
	Object value();

	default boolean boolValue() {
		return Conversions.anyToBool(value());
	}

	default int intValue() {
		return Conversions.anyToInt(value());
	}

	default double doubleValue() {
		return Conversions.anyToDouble(value());
	}

	default String stringValue() {
		return Conversions.anyToString(value());
	}
}
