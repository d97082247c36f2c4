/*
 * Accepts any method name, ignores arg and extras, and always returns an empty Bundle.
 */
package standin;

import android.net.Uri;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Board stand-in (run-time): the launcher's settings provider. Each call of a reset method is
 * recorded and followed by a change notification on content://com.android.launcher3.settings/
 * settings/&lt;method&gt;.
 */
public final class LauncherSettingsProvider extends BoardProvider {

    public static final String AUTHORITY = "com.android.launcher3.settings";

    public final List<String> calls = new CopyOnWriteArrayList<>();

    @Override public Bundle call(String method, String arg, Bundle extras) {
        calls.add(method);
        getContext().getContentResolver()
                .notifyChange(Uri.parse("content://" + AUTHORITY + "/settings/" + method), null);
        return new Bundle();
    }
}
