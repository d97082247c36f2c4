/*
 * Exactly two instances exist, behind a private constructor, so handles compare with ==.
 * getUserHandle exposes the platform handle for the context's ...AsUser calls.
 */
package com.norletor.commonframework;

import android.app.ActivityManager;
import android.os.UserHandle;

/**
 * The board's user handles, each over the platform's UserHandle.
 */
public final class SMARTUserHandle {

    public static final SMARTUserHandle OWNER = new SMARTUserHandle(UserHandle.SYSTEM);
    /**
     * UserHandle.CURRENT is resolved by the platform at call time, so it follows user switches.
     */
    public static final SMARTUserHandle CURRENT = new SMARTUserHandle(UserHandle.CURRENT);

    private final UserHandle mUserHandle;

    private SMARTUserHandle(UserHandle userHandle) {
        mUserHandle = userHandle;
    }

    public UserHandle getUserHandle() {
        return mUserHandle;
    }

    /**
     * @return true when the current foreground user is the system (default) user
     */
    public static boolean isDefaultUser() {
        return ActivityManager.getCurrentUser() == UserHandle.USER_SYSTEM;
    }
}
