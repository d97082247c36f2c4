/*
 * Builds a normal-style typeface by family name; every call asks Typeface.create anew, and nothing
 * is cached here.
 */
package com.norletor.commonframework;

import android.graphics.Typeface;

/**
 * Typefaces shared by the board's apps.
 */
public final class FontUtils {

    private static final String HANDWRITING_FAMILY = "amatic-sc";

    private FontUtils() {
    }

    /** The handwriting family of the board's system fonts, or the default font without it. */
    public static Typeface getHandwritingTypeface() {
        return Typeface.create(HANDWRITING_FAMILY, Typeface.NORMAL);
    }
}
