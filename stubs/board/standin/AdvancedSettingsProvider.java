package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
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
public final class AdvancedSettingsProvider extends ContentProvider {

    private final Map<String, Integer> values = new HashMap<>();

    public void set(String field, int value) {
        values.put(field, value);
        getContext().getContentResolver().notifyChange(AdvancedSettings.buildFieldUri(field), null);
    }

    @Override public boolean onCreate() {
        return true;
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

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
