package com.norletor.cleanup.model;

import android.content.Context;

import com.norletor.commonframework.provider.AdvancedSettings;

import java.util.ArrayList;

/**
 * This model is used to get the CleanUp settings and other
 * data related to the CleanUp from overall OS.
 */
public class CleanUpModel {

    // Set time for timer: 30000 milliseconds(30 seconds) * 2 = 60000 milliseconds(1 minute)
    private static final long timeForTimer = 30000 * 2;
    /**
     * One-second tick for the countdown in TimerCleanUpPresenter.
     */
    private static final int timerTick = 1000;

    // Minimal value for progressbarTimer in milliseconds
    public static final int MINIMAL_PROGRESS_BAR_TIMER = 1500;

    // Default value for progressbarTimer in milliseconds
    public static final int DEFAULT_PROGRESS_BAR_TIMER = 6000;

    /**
     * Holds 6000 ms until setProgressBarTimer supplies the summed action durations.
     */
    private int progressbarTimer = DEFAULT_PROGRESS_BAR_TIMER;

    private final Context context;
    private final boolean isAutomaticCleanup;

    public boolean isBrowserResetEnabled() {
        // Each setting is read from AdvancedSettings on every call, passing false. Nothing is
        // cached here.
        return AdvancedSettings.isResetBrowser(context, false);
    }

    public boolean isOtherAppResetEnabled() {
        return AdvancedSettings.isResetOtherApps(context, false);
    }

    public boolean isLauncherProRestoreEnabled() {
        return AdvancedSettings.isRestoreLauncherIqPro(context, false);
    }

    public CleanUpModel(Context context, boolean isAutomaticCleanup) {
        this.context = context;
        this.isAutomaticCleanup = isAutomaticCleanup;
    }

    /**
     * @return full list of packages to clean
     */
    public ArrayList<String> getPackagesForClean() {
        // Capacity 5 matches the packages added. The presenter only logs this list.
        ArrayList<String> packages = new ArrayList<>(5);

        packages.add("com.norletor.notebookplayer");
        packages.add("com.norletor.smartnotificationui");
        packages.add("com.norletor.iqwidgetoverlay");
        packages.add("com.norletor.homescreen");
        packages.add("com.norletor.appsmanager");
        return packages;
    }

    public int getProgressBarTimer() {
        return progressbarTimer;
    }

    public void setProgressBarTimer(int timerValue) {
        // Clamped to at least 1500 ms. An EMPTY-only run sums to 250 and becomes 1500. BROWSER
        // plus OTHER_APPS sums to 2500 and is kept.
        this.progressbarTimer = Math.max(timerValue, MINIMAL_PROGRESS_BAR_TIMER);
    }

    public boolean isLibraryEnabled() {
        return AdvancedSettings.isWhiteboardLibraryEnabled(context, false);
    }

    public boolean getIsAutomaticCleanup() {
        return isAutomaticCleanup;
    }

    public long getTimeForTimer() {
        return timeForTimer;
    }

    public int getTimerTick() {
        return timerTick;
    }
}
