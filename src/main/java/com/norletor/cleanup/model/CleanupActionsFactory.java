/*
 * Builds the list of cleanup steps from the enabled settings. BROWSER also needs the browser to be
 * enabled, and LAUNCHER also needs the IQ Pro launcher to be active.
 */
package com.norletor.cleanup.model;

import android.content.Context;

import com.norletor.cleanup.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class CleanupActionsFactory {

    public static List<CleanUpAction> buildListFrom(Context context, CleanUpModel model, boolean isActiveIQProLauncher) {
        List<CleanUpAction> actions = new ArrayList<>();

        if (model.isBrowserResetEnabled() && Utils.isBrowserEnabled(context)) {
            actions.add(CleanUpAction.BROWSER);
        }

        if (model.isOtherAppResetEnabled()) {
            actions.add(CleanUpAction.OTHER_APPS);
        }
        if (model.isLauncherProRestoreEnabled() && isActiveIQProLauncher) {
            actions.add(CleanUpAction.LAUNCHER);
        }

        // Sorting fixes the run order as BROWSER, LAUNCHER, OTHER_APPS, whatever the insertion
        // order.
        CleanUpAction.sortByOrder(actions);

        // EMPTY keeps the list non-empty, so the progress still runs for its 250 ms.
        if(actions.isEmpty()) {
            actions.add(CleanUpAction.EMPTY);
        }

        return actions;
    }
}
