/*
 * Intent action names and extra keys shared as string constants, so senders and receivers match on
 * the same values.
 */
package com.norletor.cleanup.utils;

public final class Constants {

    public static final String ACTION_CLEAN_UP = "com.android.systemui.channels.view.CLEAN_UP_ACTION";
    public static final String ACTION_CANCEL_AUTO_CLEANUP = "com.norletor.cleanup.CANCEL_AUTO_CLEANUP";
    public static final String ACTION_ON_TIME_CLEAN_UP =
            "com.norletor.kappiq.ui.approachexperience.receivers.ON_TIME_CLEAN_UP";
    public static final String ACTION_MANUALLY_CLEAN_UP =
            "com.norletor.kappiq.ui.approachexperience.receivers.MANUALLY_CLEAN_UP";
    public static final String ACTION_CLEANUP_WHITEBOARD =
            "com.norletor.kappiq.ui.approachexperience.receivers.CLEAN_AND_PUSH_TO_THE_LIB";
    public static final String ACTION_CLEANUP_OTHER_APP = "com.norletor.kappiq.ui.cleunupui.CLEANUP";

    /**
     * Keys for intent extras, read and written by name on both the sending and receiving sides.
     */
    public static final String EXTRA_AUTOMATIC = "automatic";
    public static final String EXTRA_AFTER_CLEANUP = "afterCleanUp";
}
