/*
 * Every public reader goes through getInt, which queries one field URI for its value column and
 * takes the first row. getBoolean maps the caller's default to 1 or 0 before the lookup, so a
 * missing row keeps the caller's boolean. Queries run on the calling thread through the content
 * resolver.
 */
package com.norletor.commonframework.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Contract of the board's advanced-settings content provider. Each field is read as one row whose
 * "value" column holds an integer; flags are 1 for on and 0 for off. A missing provider or field
 * gives the caller's default.
 */
public final class AdvancedSettings {

    public static final String AUTHORITY = "com.norletor.provider.advancedsettings";
    public static final String COLUMN_VALUE = "value";

    /**
     * Built once; buildFieldUri appends a field as one extra path segment, so
     * board_reset_policy_key becomes the URI's last segment.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private AdvancedSettings() {
    }

    public static Uri buildFieldUri(String field) {
        return Uri.withAppendedPath(CONTENT_URI, field);
    }

    /** Cleanup policy in seconds; 0 disables the automatic cleanup. */
    public static int getCleanupPolicy(Context context, int defaultValue) {
        return getInt(context, "board_reset_policy_key", defaultValue);
    }

    public static boolean isResetBrowser(Context context, boolean defaultValue) {
        return getBoolean(context, "board_reset_browser_key", defaultValue);
    }

    public static boolean isResetOtherApps(Context context, boolean defaultValue) {
        return getBoolean(context, "board_reset_other_apps_key", defaultValue);
    }

    public static boolean isRestoreLauncherIqPro(Context context, boolean defaultValue) {
        return getBoolean(context, "board_restore_launcher_iq_pro_key", defaultValue);
    }

    public static boolean isWhiteboardLibraryEnabled(Context context, boolean defaultValue) {
        return getBoolean(context, "board_whiteboard_library_key", defaultValue);
    }

    public static boolean isShareDataUsageEnabled(Context context, boolean defaultValue) {
        return getBoolean(context, "board_share_usage_data_key", defaultValue);
    }

    private static boolean getBoolean(Context context, String field, boolean defaultValue) {
        // Any non-zero value counts as on, so 2 or -1 also read as true.
        return getInt(context, field, defaultValue ? 1 : 0) != 0;
    }

    private static int getInt(Context context, String field, int defaultValue) {
        // try-with-resources closes the cursor on every return path, and it skips the close when
        // query returned null.
        try (Cursor cursor = context.getContentResolver()
                .query(buildFieldUri(field), new String[] {COLUMN_VALUE}, null, null, null)) {
            // A null cursor, no rows or a null value all give the default. Only column 0 is read,
            // because the projection asks for one column.
            if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                return defaultValue;
            }
            return cursor.getInt(0);
        }
    }
}
