/*
 * Values live only in memory, keyed by the uri's last path segment; projection, selection and sort
 * order are ignored.
 */
package standin;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.norletor.commonframework.provider.AdvancedSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Board stand-in (run-time): the board's advanced-settings provider. A query of a field's uri gives
 * one row with its value, or no row when it is not set; {@link #set} stores a value and notifies
 * the field's uri.
 */
public final class AdvancedSettingsProvider extends BoardProvider {

    private final Map<String, Integer> values = new HashMap<>();

    public void set(String field, int value) {
        values.put(field, value);
        getContext().getContentResolver().notifyChange(AdvancedSettings.buildFieldUri(field), null);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {AdvancedSettings.COLUMN_VALUE});
        Integer value = values.get(uri.getLastPathSegment());
        if (value != null) {
            cursor.addRow(new Object[] {value});
        }
        return cursor;
    }
}
