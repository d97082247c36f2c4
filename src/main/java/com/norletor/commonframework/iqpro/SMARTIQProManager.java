/*
 * Answers two separate questions. The first is whether some installed app serves the launcher
 * settings authority with both provider and app enabled. The second is whether the Hardware
 * configuration reports the IQ Pro feature as available.
 */
package com.norletor.commonframework.iqpro;

import android.content.Context;
import android.content.pm.ProviderInfo;

import com.norletor.commonframework.hardware.Hardware;

/**
 * Tells whether the board's IQ Pro launcher and feature are present.
 */
public final class SMARTIQProManager {

    private static final String LAUNCHER_SETTINGS_AUTHORITY = "com.android.launcher3.settings";

    private final Context mContext;

    public SMARTIQProManager(Context context) {
        mContext = context;
    }

    /**
     * @return true when the launcher that serves the launcher settings provider is installed and
     * enabled
     */
    public boolean checkIQProLauncherEnabled() {
        ProviderInfo info = mContext.getPackageManager()
                .resolveContentProvider(LAUNCHER_SETTINGS_AUTHORITY, 0);
        // A null info means no installed app declares the authority; otherwise the provider and
        // its application must both be enabled.
        return info != null && info.enabled && info.applicationInfo.enabled;
    }

    /**
     * @return true when the panel's configuration makes the IQ Pro feature available
     */
    public boolean isIQProFeatureAvailable() {
        return Hardware.statusValue("features.iqPro").isAvailable();
    }
}
