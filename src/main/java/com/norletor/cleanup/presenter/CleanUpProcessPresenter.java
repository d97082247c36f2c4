/*
 * Runs one cleanup pass for the process screen. onResume builds the model, observer and IQ Pro
 * manager from the fragment's activity. startCleanUpProcess picks the steps, starts the progress
 * animation, and then runs the steps one at a time through cleanUpNext. Synchronous steps recurse
 * straight into the next step, while LAUNCHER and OTHER_APPS resume the chain from provider or
 * broadcast callbacks. onPause releases the observer and clears the view, model and context, so
 * the other methods rely on onResume having run first.
 */
package com.norletor.cleanup.presenter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SMARTContext;
import android.os.Bundle;
import android.util.Log;

import com.norletor.cleanup.model.CleanUpAction;
import com.norletor.cleanup.model.CleanUpModel;
import com.norletor.cleanup.model.CleanupActionsFactory;
import com.norletor.cleanup.observers.CleanUpContentObserver;
import com.norletor.cleanup.service.CleanupService;
import com.norletor.cleanup.ui.CleanUPProcessFragment;
import com.norletor.cleanup.ui.ICleanUpProcessFragment;
import com.norletor.cleanup.utils.Constants;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.iqpro.SMARTIQProManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * This presenter is used to execute process of CleanUp
 * Changes in CleanUpModel have to be sent to this presenter.
 */
public class CleanUpProcessPresenter {

    private static final String TAG = "CleanUpProcessPresenter";

    private ICleanUpProcessFragment view;
    private CleanUpModel model;
    private CleanUpContentObserver cleanUpContentObserver;
    private Context context;
    private SMARTIQProManager iqProManager;

    /**
     * Steps of the current run, set by startCleanup and read by onFinish.
     */
    private List<CleanUpAction> cleanUpActions;
    /**
     * Position of the next step to start, not of the step that is running.
     */
    private int index;

    /**
     * Set to true only when the last step has completed, and never set back to false.
     */
    private boolean isCleanUpFinished = false;

    /**
     * Called on every resume; a new observer replaces the one that onPause released.
     */
    public void onResume(CleanUPProcessFragment view, boolean isAutomaticCleanup) {
        this.view = view;
        this.model = new CleanUpModel(view.getActivity(), isAutomaticCleanup);
        this.context = view.getActivity();
        this.cleanUpContentObserver = new CleanUpContentObserver();
        iqProManager = new SMARTIQProManager(context);
    }

    /**
     * release unregisters the observer and quits its worker thread before the references are
     * dropped.
     */
    public void onPause() {
        if (this.cleanUpContentObserver != null) {
            this.cleanUpContentObserver.release(context);
        }
        this.cleanUpContentObserver = null;
        this.view = null;
        this.model = null;
        this.context = null;
    }

    public void onFinish() {
        // Recents are cleared only when OTHER_APPS ran and IQ Pro is available. The forced variant
        // is used when the IQ Pro launcher is not enabled, and a null listener means no callback
        // is delivered.
        if (cleanUpActions.contains(CleanUpAction.OTHER_APPS)) {
            if (new SMARTIQProManager(context).isIQProFeatureAvailable()) {
                cleanUpContentObserver.callCleanRecentActivities(
                        context,
                        !iqProManager.checkIQProLauncherEnabled(),
                        null
                );
            }
        }
    }

    public void showHomeScreen() {
        // If other-app reset is off, finishing the activity is enough. Otherwise, or when context
        // is not an Activity, the home screen is launched with the after-cleanup extra.
        if ((context instanceof Activity) && !model.isOtherAppResetEnabled()) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                activity.finish();
            }
        } else if (context != null) {
            context.startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(Constants.EXTRA_AFTER_CLEANUP, true));
        }
    }

    public void cancelAutoCleanUpTimer() {
        if (null != context) {
            Intent intent = new Intent(context, CleanupService.class);
            intent.setAction(Constants.ACTION_CANCEL_AUTO_CLEANUP);

            // Defaults to automatic when the model is gone after onPause, so only a model that
            // says manual sends false.
            boolean isAutomaticCleanup = true;
            if (null != model && !model.getIsAutomaticCleanup()) {
                isAutomaticCleanup = false;
            }
            Log.d(TAG, "start service with ACTION_CANCEL_AUTO_CLEANUP automatic = " + isAutomaticCleanup);
            intent.putExtra(Constants.EXTRA_AUTOMATIC, isAutomaticCleanup);
            SMARTContext.startServiceAsUser(context, intent, SMARTUserHandle.OWNER);
        } else {
            Log.e(TAG, "context is invalid when invoking cancelAutoCleanUpTimer");
        }
    }

    /**
     * Sums the step durations and clamps the total to at least 1500 ms through the model, which
     * also stores it. For example, EMPTY alone gives 250 and reports 1500, while BROWSER plus
     * OTHER_APPS gives 2500.
     */
    public long getDurationFor(List<CleanUpAction> actions) {
        int duration = 0;
        for (CleanUpAction action : actions) {
            duration += action.duration;
        }
        model.setProgressBarTimer(duration);
        return model.getProgressBarTimer();
    }

    public void startCleanUpProcess() {
        boolean activeIQProLauncher = iqProManager.checkIQProLauncherEnabled();
        List<CleanUpAction> actions = CleanupActionsFactory.buildListFrom(context, model, activeIQProLauncher);
        // The fragment's timing and its animation are set up from the same list before any step
        // starts.
        view.updateProgressTime(actions);
        view.startProgressAnimation(actions);
        startCleanup(actions);
    }

    public boolean isCleanUpFinished() {
        return isCleanUpFinished;
    }

    private void startCleanup(List<CleanUpAction> actions) {
        this.cleanUpActions = actions;
        index = 0;

        // Whiteboard cleanup and closing the mirror app run on every pass, whatever the settings,
        // before the listed steps. The whiteboard broadcast is sent without a result receiver.
        cleanWb();
        closeSmartMirror();
        cleanUpNext();
    }

    private void closeSmartMirror() {
        Log.d(TAG, "close Smart Mirror");
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // forceStopPackage is looked up by reflection; any exception is only logged, and the
            // run continues.
            Method method = am.getClass().getMethod("forceStopPackage", String.class);
            method.invoke(am, "com.norletor.smartmirror");
        } catch (Exception e) {
            Log.e(TAG, "Exception during killing SmartMirror app: ", e);
        }
    }

    private void cleanWb() {
        Log.d(TAG, "clean wb");
        Intent intent = new Intent(Constants.ACTION_CLEANUP_WHITEBOARD);
        intent.setPackage("com.norletor.enw.kapp");
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Cleanup process:
     * asynchronous actions should trigger cleanUpNext() from callbacks
     * synchronous actions should trigger cleanUpNext() directly
     */
    private void cleanUpNext() {
        // Past the last step, completion is flagged and control passes to the fragment.
        if (index >= cleanUpActions.size()) {
            isCleanUpFinished = true;
            view.finishCleanUp();
            return;
        }

        CleanUpAction action = cleanUpActions.get(index);
        // The index advances before dispatch, so a callback that re-enters cleanUpNext picks the
        // following step.
        index++;

        switch (action) {
            case LAUNCHER:
                cleanLauncherWallpaperAsync();
                break;
            case BROWSER:
                cleanBrowser();
                break;
            case OTHER_APPS:
                cleanOtherApps();
                break;
            default:
                break;
        }
        // For async steps the callback chain calls back into this method, so calling it here as
        // well would start the next step twice.
        if (!action.isAsync()) {
            cleanUpNext();
        }
    }

    private void cleanLauncherWallpaperAsync() {
        // With the IQ Pro launcher off, both provider calls are skipped and the chain moves on
        // without waiting for a provider.
        if(iqProManager.checkIQProLauncherEnabled()) {
            Log.d(TAG, "cleanLauncherWallpaperAsync");
            // The success flag is ignored, and the workspace reset follows the wallpaper callback
            // either way.
            cleanUpContentObserver.callCleanWallpaperAsync(context, (uri, success) -> {
                cleanLauncherWorkspaceAsync();
            });
        } else {
            cleanLauncherWorkspaceAsync();
        }
    }

    private void cleanLauncherWorkspaceAsync() {
        if(iqProManager.checkIQProLauncherEnabled()) {
            Log.d(TAG, "cleanLauncherWorkspaceAsync");
            // Only this callback continues the chain, so LAUNCHER ends after both provider calls
            // have reported.
            cleanUpContentObserver.callCleanLauncherAsync(context, (uri, success) -> {
                cleanUpNext();
            });
        } else {
            cleanUpNext();
        }
    }

    private void cleanBrowser() {
        Log.d(TAG, "cleanBrowser");
        Intent intent = new Intent("com.norletor.intent.action.CLEANUP");
        // Bookmarks are cleared only for the default user.
        intent.putExtra("clean_bookmarks", SMARTUserHandle.isDefaultUser());
        intent.setPackage("org.chromium.chrome");
        context.sendBroadcast(intent);
    }

    private void cleanOtherApps() {
        if (context != null && model != null) {
            Log.d(TAG, "Clean up other apps: " + model.getPackagesForClean());
            Intent intent = new Intent(Constants.ACTION_CLEANUP_OTHER_APP);
            context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // getResultExtras(true) gives an empty Bundle instead of null when no receiver
                    // set any extras.
                    handleResultLog(getResultExtras(true));
                    // After onPause the chain stops here; the next resume starts a new run.
                    if (view != null) {
                        cleanUpNext();
                    }
                }
            }, null, Activity.RESULT_OK, null, null);
        }
    }

    private void handleResultLog(Bundle resultExtras) {
        final String logKey = "RESULT_LOG_EXTRAS_KEY";
        final String errorResCode = "0";

        String resultLog = resultExtras.getString(logKey);

        // Any '0' character anywhere in the log counts as an error.
        if (resultLog.contains(errorResCode)) {
            Log.e(TAG, "Something went wrong while sending the ordered broadcasts with "
                    + "CLEANUP action, see result log: " + resultLog);
        } else {
            Log.d(TAG, "All clean up receivers were triggered successfully, see result log: " + resultLog);
        }
    }
}
