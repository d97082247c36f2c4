/*
 * Runs the clean-up scheduling: it arms an inactivity alarm through InactivityManager and, when a
 * clean-up request arrives, launches CleanUPActivity for the current user. The alarm's
 * PendingIntent targets this same service with ACTION_CLEAN_UP and EXTRA_AUTOMATIC set to true, so
 * automatic and manual requests both arrive in onStartCommand and are told apart by that extra. A
 * user-activity subscription, made in onCreate and again after each clean-up request, re-arms the
 * timer on touch, key, pen or continuous activity and removes itself once the timer is armed.
 */
package com.norletor.cleanup.service;

import android.app.Service;
import android.content.Intent;
import android.content.SMARTContext;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.norletor.cleanup.ui.CleanUPActivity;
import com.norletor.cleanup.utils.Constants;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.SMARTUserHandle;

public final class CleanupService extends Service {

   private static final String TAG = "CleanupService";

   /**
    * Bitmask also passed by InactivityManager to setInactivityAlarm, so the activity kinds watched
    * here match those given for the alarm.
    */
   static final int USER_ACTIVITY_TYPES = SMARTUpdateService.TOUCH_ACTIVITY
         | SMARTUpdateService.KEY_PRESS_ACTIVITY | SMARTUpdateService.TOOL_PEN_ACTIVITY
         | SMARTUpdateService.CONTINUOUS_ACTIVITY;

   private SMARTUpdateService mUpdateService;
   private IInactivityManager mInactivityManager;
   private SMARTUpdateService.AlarmListener mUserActivityListener;
   private final Handler mUserActivityHandler = new Handler();

   @Override
   public void onCreate() {
      super.onCreate();

      mUpdateService = SMARTUpdateService.create(getApplicationContext());

      Intent intent = new Intent(getApplicationContext(), CleanupService.class);
      intent.setAction(Constants.ACTION_CLEAN_UP);
      intent.putExtra(Constants.EXTRA_AUTOMATIC, true);
      mInactivityManager = new InactivityManager(getApplicationContext(),
            mUpdateService, intent, Looper.getMainLooper());

      subscribeUserActivity();
   }

   @Override
   public void onDestroy() {
      unsubscribeUserActivity();
      if (mInactivityManager != null) {
         mInactivityManager.close();
      }
      super.onDestroy();
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }

   /**
    * @param intent  intent with received action. Acceptable actions: <br>
    *                com.android.systemui.channels.view.CLEAN_UP_ACTION <br>
    *                com.norletor.cleanup.CANCEL_AUTO_CLEANUP <br>
    * @param flags   additional data about this start request.
    * @param startId unique integer representing this specific request to start
    * @return {@link #START_NOT_STICKY}
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (action != null) {
            switch (action) {
            case Constants.ACTION_CLEAN_UP:
               // Defaults to false when the extra is missing, so a request without it is treated
               // as manual; the alarm's intent sets it to true.
               handleCleanup(intent.getBooleanExtra(Constants.EXTRA_AUTOMATIC, false));
               break;
            case Constants.ACTION_CANCEL_AUTO_CLEANUP:
               // Here the default is true, so a cancel without the extra stops the timer and does
               // not restart it; passing false makes InactivityManager re-arm it right after
               // cancelling.
               mInactivityManager.cancelAutoCleanupTimer(intent.getBooleanExtra(Constants.EXTRA_AUTOMATIC, true));
               break;
            default:
               Log.w(TAG, "Unhandled intent: " + intent);
            }
         }
      }

      // If the process is killed, the system does not recreate the service until another start
      // request arrives.
      return START_NOT_STICKY;
   }

   private void handleCleanup(boolean isAutomatic) {
      // Resetting first re-registers InactivityManager's watchers and re-arms the alarm, so every
      // request, automatic or manual, starts a new inactivity period; the subscription is renewed
      // because its listener may have removed itself.
      mInactivityManager.resetAutoCleanupTimer();
      subscribeUserActivity();

      if (isAutomatic) {
         // An automatic cleanup is skipped, not deferred, when the current input is not the IQ
         // input; the timer was already re-armed above.
         if (mInactivityManager.isAllowedAutoCleanup()) {
            sendCleanUpBroadcast(true);
         }
      } else {
         sendCleanUpBroadcast(false);
      }
   }

   private void sendCleanUpBroadcast(boolean isAutomatic) {
      Intent newIntent = new Intent(getApplicationContext(), CleanUPActivity.class);
      newIntent.setAction(isAutomatic
                          ? Constants.ACTION_ON_TIME_CLEAN_UP
                          : Constants.ACTION_MANUALLY_CLEAN_UP);
      newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                         Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      // Started for the current user, while the service itself is started as the owner.
      SMARTContext.startActivityAsUser(getApplicationContext(), newIntent, SMARTUserHandle.CURRENT);
   }

   private void subscribeUserActivity() {
      // The null check keeps at most one listener registered; a new one is made only after
      // unsubscribeUserActivity clears the field.
      if (mUserActivityListener == null && mUpdateService != null) {
         mUpdateService.subscribeUserActivity(USER_ACTIVITY_TYPES, mUserActivityListener =
               new SMARTUpdateService.AlarmListener(mUserActivityHandler) {
                  @Override
                  public void onAlarm() {
                     // Once the timer is armed the listener is dropped; if arming fails (clean-up
                     // time not positive or setup unfinished) it stays registered and retries on
                     // the next activity.
                     if (mInactivityManager.resetAutoCleanupTimer()) {
                        unsubscribeUserActivity();
                     }
                  }
               });
      }
   }

   private void unsubscribeUserActivity() {
      if (mUpdateService != null && mUserActivityListener != null) {
         mUpdateService.unsubscribeUserActivity(mUserActivityListener);
         // Drops listener callbacks already queued on the handler, so none runs after
         // unsubscribing.
         mUserActivityHandler.removeCallbacksAndMessages(null);
         mUserActivityListener = null;
      }
   }
}
