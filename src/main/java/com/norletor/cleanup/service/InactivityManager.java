/*
 * Keeps one inactivity alarm whose PendingIntent starts CleanupService with the intent given to
 * the constructor. resetAutoCleanupTimer registers up to three watchers (a video-input listener,
 * an observer on the clean-up policy setting and, while setup is incomplete, one on
 * user_setup_complete), each of which re-arms the alarm through the Handler on the given looper.
 * The alarm is armed only when the configured clean-up time is positive and setup is complete;
 * otherwise it is cancelled. cancelAutoCleanupTimer and close remove all watchers and pending
 * handler work, so a later reset registers them again.
 */
package com.norletor.cleanup.service;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.norletor.commonframework.SMARTIOControlManager;
import com.norletor.commonframework.SMARTPendingIntent;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.VideoInput;
import com.norletor.commonframework.provider.AdvancedSettings;

import java.util.concurrent.TimeUnit;

final class InactivityManager implements IInactivityManager {

   private static final String TAG = "InactivityManager";

   /**
    * Watcher callbacks are delivered through this Handler, on the looper passed in (the main
    * looper from CleanupService).
    */
   private final Handler mHandler;
   private final Context mContext;
   private final SMARTUpdateService mUpdateService;
   private final SMARTIOControlManager mIOControlManager;
   /**
    * Inputs are compared with this by reference (==), not equals.
    */
   private final VideoInput mIqVideoInput;
   private final SMARTPendingIntent mAutoCleanupPendingIntent;
   private ContentObserver mCleanupPolicyObserver;
   private ContentObserver mUserSetupCompleteObserver;
   private SMARTIOControlManager.EventListener mInputListener;

   InactivityManager(Context context, SMARTUpdateService updateService, Intent intent, Looper looper) {
      mContext = context;
      mHandler = new Handler(looper);
      mUpdateService = updateService;
      mIOControlManager = new SMARTIOControlManager(context);
      mIqVideoInput = mIOControlManager.getIqVideoInput();
      // The same PendingIntent object is used to set, prioritise and cancel the alarm, so
      // cancelAlarm targets what setInactivityAlarm armed.
      mAutoCleanupPendingIntent = SMARTPendingIntent
            .getServiceAsUser(0, intent, SMARTUserHandle.OWNER);
   }

   @Override
   public void close() {
      unregisterObservers();
   }

   @Override
   public boolean resetAutoCleanupTimer() {
      // Each watcher is registered only while its field is null, so repeated resets add no
      // duplicates; unregistering clears the fields.
      if (mInputListener == null) {
         mIOControlManager.registerListener(mInputListener = new SMARTIOControlManager.EventListener(mHandler) {

            @Override
            public void onVideoInputSelected(VideoInput videoInput) {
               Log.d(TAG, "onVideoInputSelected: " + videoInput);
               // Only switching to the IQ input restarts the timer; selecting another input leaves
               // the alarm as it was.
               if (videoInput == mIqVideoInput) {
                  resetInactivityTimer();
               }
            }
         });
      }

      if (mCleanupPolicyObserver == null) {
         mContext.getContentResolver().registerContentObserver(
               AdvancedSettings.buildFieldUri("board_reset_policy_key"), true,
               mCleanupPolicyObserver = new ContentObserver(mHandler) {
                  @Override
                  public void onChange(boolean selfChange) {
                     Log.d(TAG, "cleanup policy changed");
                     resetInactivityTimer();
                  }
               });
      }

      // The setup observer is needed only until setup completes; when it fires it re-arms the
      // timer and removes itself.
      if (mUserSetupCompleteObserver == null && !isUserSetupComplete()) {
         mContext.getContentResolver().registerContentObserver(
               Settings.Secure.getUriFor("user_setup_complete"), true,
               mUserSetupCompleteObserver = new ContentObserver(mHandler) {
                  @Override
                  public void onChange(boolean selfChange) {
                     Log.d(TAG, "setup wizard completed");
                     resetInactivityTimer();
                     unregisterUserSetupObserver();
                  }
               });
      }

      // The result reports whether the alarm was armed, which CleanupService uses to drop its
      // user-activity listener.
      return resetInactivityTimer();
   }

   @Override
   public void cancelAutoCleanupTimer(boolean isAutomatic) {
      Log.d(TAG, "invoke cancelAutoCleanupTimer with automatic = " + isAutomatic);
      unregisterObservers();
      cancelInactivityTimer();
      // A manual cancel re-arms at once without re-registering the watchers, so input or policy
      // changes won't restart the timer until the next reset.
      if (!isAutomatic) {
         resetInactivityTimer();
      }
   }

   @Override
   public boolean isAllowedAutoCleanup() {
      return mIOControlManager.getCurrentVideoInput() == mIqVideoInput;
   }

   private void unregisterUserSetupObserver() {
      if (mUserSetupCompleteObserver != null) {
         mContext.getContentResolver().unregisterContentObserver(mUserSetupCompleteObserver);
         mUserSetupCompleteObserver = null;
      }
   }

   private void unregisterObservers() {
      if (mInputListener != null) {
         mIOControlManager.unregisterListener(mInputListener);
         mInputListener = null;
      }

      if (mCleanupPolicyObserver != null) {
         mContext.getContentResolver().unregisterContentObserver(mCleanupPolicyObserver);
         mCleanupPolicyObserver = null;
      }

      unregisterUserSetupObserver();
      // Also drops callbacks already posted to the handler, so none re-arms the alarm after
      // unregistering.
      mHandler.removeCallbacksAndMessages(null);
   }

   private void cancelInactivityTimer() {
      if (mUpdateService != null) {
         Log.d(TAG, "cancel alarm");
         mUpdateService.cancelAlarm(mAutoCleanupPendingIntent);
      }
   }

   private boolean resetInactivityTimer() {
      int cleanupTimeSec = getCleanupTimeSeconds();
      Log.d(TAG, "resetInactivityTimer: cleanupTimeSeconds = " + cleanupTimeSec);
      // Example: a policy of 300 gives an alarm of 300000 ms; a value of 0 or less, or unfinished
      // setup, cancels any armed alarm and returns false.
      if (cleanupTimeSec > 0 && isUserSetupComplete()) {
         Log.d(TAG, "reset alarm");
         if (mUpdateService != null) {
            mUpdateService.setInactivityAlarm(SMARTUpdateService.INACTIVITY_ALARM
                  | SMARTUpdateService.WAKEUP_ALARM | SMARTUpdateService.USER_INTERACTION_ALARM,
                  CleanupService.USER_ACTIVITY_TYPES,
                  TimeUnit.SECONDS.toMillis(cleanupTimeSec),
                  TAG, mAutoCleanupPendingIntent);
            // Priority is set again after each arming, keyed on the same PendingIntent.
            mUpdateService.setAlarmPriority(mAutoCleanupPendingIntent,
                  SMARTUpdateService.HIGH_PRIORITY);
         }

         return true;
      }

      cancelInactivityTimer();
      return false;
   }

   private int getCleanupTimeSeconds() {
      return AdvancedSettings.getCleanupPolicy(mContext, 0);
   }

   private boolean isUserSetupComplete() {
      final ContentResolver cr = mContext.getContentResolver();
      // A missing setting reads as 0, which counts as setup not complete.
      final int value = Settings.Secure.getInt(cr, "user_setup_complete", 0);
      return value != 0;
   }
}
