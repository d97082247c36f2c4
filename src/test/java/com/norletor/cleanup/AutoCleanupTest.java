/*
 * Drives the inactivity path by moving the clock of Robolectric's main looper. boot configures a
 * policy with every optional part off, boots, delivers the service and touches once, then returns
 * the first alarm. alarm gives the update service's first alarm, or null. countdown idles a full
 * 7200 seconds and opens the activity the service started, so it fits only tests booted with
 * boot(7200).
 */
package com.norletor.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.norletor.cleanup.service.CleanupService;
import com.norletor.cleanup.ui.CleanUPActivity;
import com.norletor.cleanup.ui.CleanUPProcessFragment;
import com.norletor.cleanup.ui.TimerCleanUpFragment;
import com.norletor.commonframework.SMARTUpdateService;
import com.norletor.kappiq.analytics.MixPanelWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.time.Duration;

import standin.Board;
import standin.IOControlService;
import standin.UpdateService;

/** The automatic cleanup after inactivity, and the timer's upkeep. */
@RunWith(RobolectricTestRunner.class)
public class AutoCleanupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Board board;

    @Before
    public void setUp() {
        board = new Board();
        // The event list is reached statically and is emptied so that each exact comparison sees
        // only this test's events.
        MixPanelWrapper.getTrackedEvents().clear();
    }

    private UpdateService.Alarm boot(int policySeconds) {
        board.configure(policySeconds, false, false, false);
        board.broadcast(Intent.ACTION_BOOT_COMPLETED);
        board.deliverStartedServices();
        // The touch is the first user activity, which is what arms the alarm; boot alone arms
        // none.
        board.touch();
        return alarm();
    }

    private UpdateService.Alarm alarm() {
        return board.updateService.alarms.isEmpty() ? null : board.updateService.alarms.get(0);
    }

    private static void wait(int seconds) {
        // Advances the main looper's clock and runs whatever posted work falls due in that
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets the inactivity alarm fire; the service opens the countdown. */
    private CleanUPActivity countdown() {
        wait(7200);
        board.deliverStartedServices();
        return board.openStartedActivity().get();
    }

    private void startCommand(Intent intent) {
        // Starts the service directly, with no broadcast, then lets the Board deliver the start
        // like any other.
        app.startService(intent);
        board.deliverStartedServices();
    }

    @Test
    public void inactivityOnIqInputCountsDownAndCleansUpAutomatically() throws Exception {
        // A 7200-second policy gives 7_200_000 ms. Mode, type and priority are pinned as the
        // update service receives them.
        UpdateService.Alarm alarm = boot(7200);
        assertEquals(2306, alarm.mode);
        assertEquals(23, alarm.type);
        assertEquals(7_200_000, alarm.timeMs);
        assertEquals(SMARTUpdateService.HIGH_PRIORITY, alarm.priority);

        wait(7200);
        // The fired alarm's operation is a service start carrying automatic=true; peeking leaves
        // it queued for delivery.
        Intent restart = shadowOf(app).peekNextStartedService();
        assertTrue(restart.getBooleanExtra("automatic", false));
        board.deliverStartedServices();
        CleanUPActivity activity = board.openStartedActivity().get();
        assertEquals("com.norletor.kappiq.ui.approachexperience.receivers.ON_TIME_CLEAN_UP",
                activity.getIntent().getAction());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_clean_up_container)
                instanceof TimerCleanUpFragment);
        // One second after opening, the countdown shows 00:59 or 00:58, which allows for where the
        // one-minute timer started relative to the idle step.
        wait(1);
        String timeText = ((TextView) activity.findViewById(R.id.timer_text_view)).getText().toString();
        assertTrue(timeText, timeText.matches("00:5[89]"));

        wait(60);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_clean_up_container)
                instanceof CleanUPProcessFragment);
        // The activity finishes after the process fragment has run; runUntil is asserted so that a
        // never-finishing activity fails the test.
        assertTrue(board.runUntil(activity::isFinishing));
        Intent cancel = shadowOf(app).peekNextStartedService();
        assertTrue(cancel.getBooleanExtra("automatic", false));
        board.deliverStartedServices();
        assertNull(alarm());
        assertEquals("[Cleanup Invoked {How=Automatically, Help Invoked=false, Canceled By User=false, "
                + "Time Period=2}]", MixPanelWrapper.getTrackedEvents().toString());
    }

    @Test
    public void inactivityOnAnotherInputOpensNothingButRearms() throws Exception {
        boot(600);
        board.ioControl.selectInput(IOControlService.HDMI1_INPUT);
        wait(600);
        board.deliverStartedServices();
        assertNull(shadowOf(app).getNextStartedActivity());
        // On HDMI1 the fired alarm opens nothing, yet the alarm is scheduled a full 600_000 ms
        // from the moment it fired, so the alarm was re-armed rather than left spent.
        assertEquals(ShadowSystem.currentTimeMillis() + 600_000, alarm().scheduledTime);
    }

    @Test
    public void cancelAndTapCloseTheCountdown() {
        boot(7200);
        CleanUPActivity activity = countdown();
        activity.findViewById(R.id.cancel_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("[Cleanup Invoked {How=Automatically, Help Invoked=false, Canceled By User=true, "
                + "Time Period=2}]", MixPanelWrapper.getTrackedEvents().toString());
        // After cancel, 61 seconds, just past the timer's minute, still leaves the timer fragment
        // in place, so cancelling stopped the countdown.
        wait(61);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_clean_up_container)
                instanceof TimerCleanUpFragment);

        // A second countdown fires 7200 seconds later, and tapping the timer text's parent view
        // finishes the activity as well.
        activity = countdown();
        ((android.view.View) activity.findViewById(R.id.timer_text_view).getParent()).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void iqInputRearms() throws Exception {
        boot(600);
        wait(300);
        // Halfway through the 600-second policy, selecting the IQ input pushes the schedule out to
        // a full 600 seconds from now.
        board.ioControl.selectInput(IOControlService.IQ_INPUT);
        // idle lets the input-selected callback, which arrives through a handler post, run before
        // the check.
        board.idle();
        assertEquals(ShadowSystem.currentTimeMillis() + 600_000, alarm().scheduledTime);
    }

    @Test
    public void policyChangeRearmsAndZeroCancels() {
        boot(600);
        // The service rearms once idle runs the settings change; a policy of 300 gives 300_000 ms.
        board.settings.set("board_reset_policy_key", 300);
        board.idle();
        assertEquals(300_000, alarm().timeMs);
        // A policy of 0 disables the automatic cleanup, so the alarm is removed rather than set
        // for zero.
        board.settings.set("board_reset_policy_key", 0);
        board.idle();
        assertNull(alarm());
    }

    @Test
    public void setupCompletionArmsWhatUserActivityCouldNot() {
        board.configure(600, false, false, false);
        // While setup is incomplete the touch arms nothing, and the service keeps its single
        // update-service subscription.
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 0);
        board.broadcast(Intent.ACTION_BOOT_COMPLETED);
        board.deliverStartedServices();
        board.touch();
        assertNull(alarm());
        assertEquals(1, board.updateService.subscriberCount());
        // Completing setup alone arms the alarm, with no further touch.
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 1);
        board.idle();
        assertEquals(600_000, alarm().timeMs);
    }

    @Test
    public void cancelAutoCleanupRearmsOnlyWhenNotAutomatic() {
        boot(600);
        Intent cancel = new Intent(app, CleanupService.class).setAction("com.norletor.cleanup.CANCEL_AUTO_CLEANUP");
        // The copy carries automatic=false and rearms a fresh 600-second alarm. The original stays
        // without the extra and, when sent next, leaves no alarm.
        startCommand(new Intent(cancel).putExtra("automatic", false));
        assertEquals(600_000, alarm().timeMs);
        startCommand(cancel);
        assertNull(alarm());
    }
}
