/*
 * Forwards the boot-completed broadcast and the clean-up broadcast to CleanupService, started as
 * the owner user, and ignores every broadcast when not running as the default user. On boot the
 * service gets an intent with no action, so its onStartCommand does nothing and only its creation
 * takes effect.
 */
package com.norletor.cleanup.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SMARTContext;
import android.util.Log;

import com.norletor.cleanup.service.CleanupService;
import com.norletor.cleanup.utils.Constants;
import com.norletor.commonframework.SMARTUserHandle;

public class CleanupReceiver extends BroadcastReceiver {

    private static final String TAG = "ServiceReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "intent: " + intent);
        String action = intent.getAction();

        // Any other action falls through both branches and is dropped after the debug log above.
        if (SMARTUserHandle.isDefaultUser()) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                SMARTContext.startServiceAsUser(context, new Intent(context, CleanupService.class), SMARTUserHandle.OWNER);
            } else if (Constants.ACTION_CLEAN_UP.equals(action)) {
                Intent newIntent = new Intent(context, CleanupService.class);
                newIntent.setAction(Constants.ACTION_CLEAN_UP);
                SMARTContext.startServiceAsUser(context, newIntent, SMARTUserHandle.OWNER);
            }
        }
    }
}
