package com.norletor.cleanup.observers;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;

/**
 * Use this class to invoke any actions that provide data meaningful as part of the
 * cleanup procedure. Pass the {@link CleanUpContentListener} to receive callback about
 * the operation status.
 *
 * There is a caveat here:
 * 1. Even if content provider call is successful, the status of the operation can be NOT_SUCCESS.
 * This depends on how the content provider handles the actual operation.
 * 2. If the content provider returns restore status after the action for which it was
 * invoked, then observer won't be notified in the onChange() method.
 */
public final class CleanUpContentObserver extends ContentObserver {

    private final String TAG = "CleanUpContentObserver";

    private static final String wallpaperCallLauncherProvider = "reset_wallpaper";
    private static final String shortcutsCallLauncherProvider = "reset_ui_workspace";
    private static final String recentActivitiesLauncherProvider = "reset_recent_activities";
    private static final String forceRecentActivitiesLauncherProvider = "force_reset_recent_activities";
    private static final Uri launcherProviderUri = Uri.parse("content://com.android.launcher3.settings/settings");

    private CleanUpContentListener listener;
    private final HandlerThread workerHandlerThread;
    private final Handler workerHandler;

    public CleanUpContentObserver() {
        // Change callbacks arrive on the main looper, so listeners run on the main thread.
        super(new Handler(Looper.getMainLooper()));
        // Async provider calls run on this separate thread. release quits it.
        workerHandlerThread = new HandlerThread(this.TAG);
        workerHandlerThread.start();
        workerHandler = new Handler(workerHandlerThread.getLooper());
    }

    @Override
    public void onChange(boolean selfChange) {
        // not used
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Log.d(TAG, "onChange: selfChanges = " + selfChange + ", uri = " + uri);
        if (this.listener != null) {
            this.listener.onChanged(uri, true);
        }
    }

    /**
     * Reports the first of the changed uris to the listener.
     */
    @Override
    public void onChange(boolean selfChanges, Collection<Uri> uris, int flags) {
        Log.d(TAG, "onChange: selfChanges = " + selfChanges + ", uri size = " + uris.size());
        if (this.listener != null) {
            this.listener.onChanged(((Uri) uris.toArray()[0]), true);
        }
    }

    /**
     * Any earlier registration and listener are dropped first, so only one uri and one listener
     * are active at a time. The uri is watched exactly, not its descendants.
     */
    public void register(Context context, Uri uri, CleanUpContentListener listener) {
        unregisterObserver(context);
        this.listener = listener;
        context.getContentResolver().registerContentObserver(uri, false, this);
    }

    public void callCleanWallpaperAsync(Context context, CleanUpContentListener listener) {
        // Registers before posting the call, so a change the provider notifies is not missed.
        register(context, Uri.withAppendedPath(launcherProviderUri, wallpaperCallLauncherProvider), listener);
        workerHandler.post(() -> call(context, launcherProviderUri, wallpaperCallLauncherProvider));
    }

    public void callCleanLauncherAsync(Context context, CleanUpContentListener listener) {
        register(context, Uri.withAppendedPath(launcherProviderUri, shortcutsCallLauncherProvider), listener);
        workerHandler.post(() -> call(context, launcherProviderUri, shortcutsCallLauncherProvider));
    }

    /**
     * Runs on the calling thread, unlike the async variants. When forced, the force method is
     * called, but the observer still watches the reset_recent_activities uri.
     */
    public void callCleanRecentActivities(Context context, boolean forced, CleanUpContentListener listener) {
        try {
            register(context, Uri.withAppendedPath(launcherProviderUri, recentActivitiesLauncherProvider), listener);
            call(context, launcherProviderUri, forced ? forceRecentActivitiesLauncherProvider : recentActivitiesLauncherProvider);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "No provider to clean recents was found");
        }
    }

    public void release(Context context) {
        unregisterObserver(context);
        // Once the thread quits, later posts to workerHandler do not run, so this instance cannot
        // make async calls again.
        workerHandlerThread.quit();
    }

    private void unregisterObserver(Context context) {
        // Clearing the listener first means changes arriving after this are not passed on.
        listener = null;
        if (context != null) {
            context.getContentResolver().unregisterContentObserver(this);
        }
    }

    private void call(Context context, Uri uri, String method) {
        if (context == null) {
            // A missing context is reported as a failed change instead of a provider call.
            listener.onChanged(uri, false);
        } else {
            // The returned Bundle is ignored. Completion is reported only through onChange.
            context.getContentResolver().call(uri, method, null, null);
        }
    }

    public interface CleanUpContentListener {
        void onChanged(Uri uri, boolean success);
    }
}
