package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Board stand-in (run-time): the launcher's settings provider. Each call of a reset method is
 * recorded and followed by a change notification on content://com.android.launcher3.settings/
 * settings/&lt;method&gt;.
 */
public final class LauncherSettingsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.launcher3.settings";

    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override public Bundle call(String method, String arg, Bundle extras) {
        calls.add(method);
        getContext().getContentResolver()
                .notifyChange(Uri.parse("content://" + AUTHORITY + "/settings/" + method), null);
        return new Bundle();
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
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
