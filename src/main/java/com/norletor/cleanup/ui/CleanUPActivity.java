/*
 * Full-screen host for the clean-up flow started by CleanupService. It shows TimerCleanUpFragment
 * for the timed action and CleanUPFragment for any other action, and swaps in
 * CleanUPProcessFragment when either reports through its callback that cleanup should proceed. A
 * wake lock from SMARTUpdateService is held only between onResume and onPause, and the activity
 * finishes as soon as it is paused. Crash reporting is switched on or off on each creation
 * according to the share-usage-data setting.
 */
package com.norletor.cleanup.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norletor.cleanup.R;
import com.norletor.cleanup.utils.Constants;
import com.norletor.commonframework.ModuleType;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.analytics.MixPanelFormatter;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;

public class CleanUPActivity extends Activity implements
      CleanUPFragment.PositiveButtonCallback,
      TimerCleanUpFragment.OnTimerCallback {
   private static final String TAG = "CleanUPActivity";
   private SMARTUpdateService.WakeLock wakeLock;
   /**
    * True until the process fragment is shown; onBackPressed checks it.
    */
   private boolean allowBackButton;

   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Only the default user runs the flow; other users close before any setup.
      if (!SMARTUserHandle.isDefaultUser()) {
         finish();
         return;
      }

      initCrashReporting();
      MixPanelWrapper.initializeCommonData(getApplicationContext());

      setContentView(R.layout.activity_clean_up);

      SMARTUpdateService updateService = SMARTUpdateService.create(getApplicationContext());
      if (updateService != null) {
         // Stays null when the update service is unavailable; onResume and onPause check for that.
         wakeLock = updateService.newWakeLock(SMARTUpdateService.FULL_WAKE_LOCK
               | SMARTUpdateService.BLOCK_UI_ALARMS_WAKE_LOCK | SMARTUpdateService.MUTE_AUDIO_WAKE_LOCK, TAG);
      }

      allowBackButton = true;

      Fragment fragment = null;
      Intent intent = getIntent();
      if (intent != null) {
         // ask for the picker to be shown
         intent.putExtra("com.android.systemui.channels.SHOW_PICKER", true);
         // Any action other than the timed one, including the manual action, gets the confirmation
         // prompt.
         fragment = (Constants.ACTION_ON_TIME_CLEAN_UP.equals(intent.getAction()))
               ? new TimerCleanUpFragment()
               : new CleanUPFragment();
      }

      Log.d(TAG, "onCreate");
      // On recreation the fragment manager restores the existing fragment, so adding again would
      // stack a second one.
      if (savedInstanceState == null) {
         getFragmentManager().beginTransaction()
               .add(R.id.activity_clean_up_container, fragment)
               .commit();
      }
   }

   @Override protected void onResume() {
      super.onResume();
      if (wakeLock != null) {
         wakeLock.setHeldState(true);
      }
   }

   @Override protected void onPause() {
      if (wakeLock != null) {
         wakeLock.setHeldState(false);
      }

      super.onPause();

      // Finishing on every pause ends the flow whenever the screen leaves the foreground, so a
      // pending prompt or timer is never resumed.
      finish();
   }

   /**
    * Called when the user confirms the cleanup.
    */
   @Override public void onPositiveButtonClicked() {
      Log.d(TAG, "on positive button clicked");
      // false marks a user-confirmed cleanup; the timer path passes true.
      showCleanupProcessFragment(false);
   }

   @Override public void onTimerElapsed() {
      Log.d(TAG, "on timer elapsed");
      showCleanupProcessFragment(true);
   }

   /**
    * When cleanup process starts the back button is disabled and pressing back button has no effect.
    */
   @Override public void onBackPressed() {
      Log.d(TAG, "on back pressed");

      if (allowBackButton) {
         super.onBackPressed();
      }
   }

   /**
    * isAutomaticCleanup is true when the cleanup comes from the timer. The process fragment goes on
    * the back stack, but back is disabled right after.
    */
   private void showCleanupProcessFragment(boolean isAutomaticCleanup) {
      CleanUPProcessFragment processFragment = new CleanUPProcessFragment();
      processFragment.setIsAutomaticCleanup(isAutomaticCleanup);

      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.replace(R.id.activity_clean_up_container, processFragment);
      transaction.addToBackStack(null);
      transaction.commit();

      // disable the back button after replace the fragment with CleanUPProcessFragment instance
      allowBackButton = false;
   }

   private void initCrashReporting() {
      try {
         Log.d(TAG, "Initializing default FirebaseApp");
         // Collection is set explicitly in both branches, so a change of the sharing setting takes
         // effect on the next creation.
         if (AdvancedSettings.isShareDataUsageEnabled(this, true)) {
            Log.d(TAG, "Enabling Crashlytics");
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCrashlyticsCollectionEnabled(true);
            // The hashed build number serves as the user id, with module type and build details as
            // custom keys; e.g. a Build.TYPE of user gives buildType "userBuild".
            crashlytics.setUserId(BoardConfiguration.
                  getHashedBuildNumber(getApplicationContext()));
            String boardType = MixPanelFormatter.formatModuleType(getModuleType(this));
            crashlytics.setCustomKey("boardConfiguration", boardType);
            crashlytics.setCustomKey("buildType",
                  Build.TYPE + "Build");
            crashlytics.setCustomKey("deviceType", Build.BOARD);
            Log.d(TAG, "Crashlytics was initialized for Cleanup");
         } else {
            Log.d(TAG, "Crashlytics was not initialized for Cleanup - Disabling Crashlytics");
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
         }
      } catch (Exception ex) {
         // Any failure is logged and swallowed, so crash-reporting setup cannot stop the clean-up
         // screen from showing.
         Log.e(TAG, "initCrashReporting failed", ex);
      }
   }

   public static ModuleType getModuleType(Context context) {
      SMARTPersistenceStorage persistenceStorage = SMARTPersistenceStorage
            .create(context);
      // Falls back to ModuleType.Unknown when the storage cannot be created.
      return (persistenceStorage != null) ?
            persistenceStorage.getModuleType() : ModuleType.Unknown;
   }
}
