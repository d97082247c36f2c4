/*
 * Wraps the persistence-storage binder. The wrapper can only be built through create, so a missing
 * service shows up as a null wrapper instead of a wrapper around null. getModuleType turns the
 * stored name into a ModuleType and falls back to Unknown.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.os.IBinder;
import android.os.ISMARTPersistenceStorageService;
import android.os.RemoteException;
import android.util.Log;

/**
 * Client wrapper around the board's persistence storage service.
 */
public final class SMARTPersistenceStorage {
    private static final String TAG = "SMARTPersistenceStorage";

    private final ISMARTPersistenceStorageService mService;

    private SMARTPersistenceStorage(ISMARTPersistenceStorageService service) {
        mService = service;
    }

    /**
     * Returns null when the system service is not available, so callers must check the result.
     */
    public static SMARTPersistenceStorage create(Context context) {
        IBinder b = (IBinder) context.getSystemService("SMARTPersistenceStorageService");
        ISMARTPersistenceStorageService service = ISMARTPersistenceStorageService.Stub.asInterface(b);
        // asInterface returns null for a null binder, which is how an absent service reaches this
        // check.
        return (service != null) ? new SMARTPersistenceStorage(service) : null;
    }

    /**
     * @return the stored module type, or Unknown when it is not known or the call fails
     */
    public ModuleType getModuleType() {
        try {
            return ModuleType.valueOf(mService.getModuleType());
        } catch (RemoteException | IllegalArgumentException e) {
            Log.e(TAG, "Failed getModuleType: ", e);
        }
        return ModuleType.Unknown;
    }
}
