/*
 * Lists the cleanup steps. Each has a sort rank, a duration in milliseconds that is summed for
 * progress timing, and the string resources shown while it runs. sortByOrder puts any list of
 * steps into rank order.
 */
package com.norletor.cleanup.model;

import com.norletor.cleanup.R;

import java.util.Comparator;
import java.util.List;

public enum CleanUpAction {

    BROWSER(0, 1500, R.string.clearing_browser),
    LAUNCHER(1, 4000, R.string.restoring_launcher_iq_pro, R.string.resetting_wallpaper_launcher_iq_pro),
    OTHER_APPS(2, 1000, R.string.closing_documents, R.string.clearing_app_preferences),
    EMPTY(3, 250, R.string.empty_string);

    private final int initOrder;
    public final int duration;
    public final Integer[] stringRes;

    CleanUpAction(int initOrder, int duration, Integer... stringRes) {
        this.initOrder = initOrder;
        this.duration = duration;
        this.stringRes = stringRes;
    }

    /**
     * Async steps continue the chain from a callback instead of right away; EMPTY and BROWSER are
     * synchronous.
     */
    public boolean isAsync() {
        return this == LAUNCHER || this == OTHER_APPS;
    }

    public static void sortByOrder(List<CleanUpAction> actions) {
        actions.sort(Comparator.comparingInt(a -> a.initOrder));
    }
}
