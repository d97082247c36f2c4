/*
 * Answers "Unknown" until a caller sets moduleType.
 */
package standin;

import android.os.ISMARTPersistenceStorageService;

/**
 * Board stand-in (run-time): the firmware's persistence storage, answering the module type that
 * was stored.
 */
public final class PersistenceStorage extends ISMARTPersistenceStorageService.Stub {

    public String moduleType = "Unknown";

    @Override public String getModuleType() {
        return moduleType;
    }
}
