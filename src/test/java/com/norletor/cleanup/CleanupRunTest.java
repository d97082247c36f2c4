/*
 * Drives the cleanup run under Robolectric from the prompt to its end: Board.broadcast sends the
 * systemui cleanup action, deliverStartedServices and openStartedActivity are then called in that
 * order, and a click on the prompt's Yes starts the run. Each test first sets Board's
 * configuration, lets the main looper run until the run is over, and then checks what the run left
 * behind: lines in the information layout, broadcasts sent, calls recorded on Board's launcher and
 * other apps, a force-stopped package, and the cancel service and home activity started last.
 * Hardware's root is replaced before each test and cleared after it, so the parsed panel stays
 * within one test.
 */
package com.norletor.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletor.cleanup.model.CleanUpAction;
import com.norletor.cleanup.presenter.CleanUpProcessPresenter;
import com.norletor.cleanup.ui.CleanUPActivity;
import com.norletor.cleanup.ui.CleanUPProcessFragment;
import com.norletor.commonframework.hardware.Hardware;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Board;

/** The cleanup run, from the prompt's Yes to its end. */
@RunWith(RobolectricTestRunner.class)
public class CleanupRunTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Board board;

    @Before
    public void setUp() {
        board = new Board();
        // Every test runs against a panel whose features.iqPro status is required.
        Hardware.adoptRoot(Hardware.parseJson("{\"features\":{\"iqPro\":\"required\"}}"));
    }

    @After
    public void tearDown() {
        // Hardware's value calls are static, so the root they read has to be cleared here or it
        // would remain for later tests.
        Hardware.adoptRoot(null);
    }

    /**
     * Returns the controller without idling the looper, so a caller can still pause the activity
     * or run its fragment transactions before the run goes on; runManualCleanup adds the idle.
     */
    private ActivityController<CleanUPActivity> answerYes() {
        board.broadcast("com.android.systemui.channels.view.CLEAN_UP_ACTION");
        board.deliverStartedServices();
        ActivityController<CleanUPActivity> controller = board.openStartedActivity();
        controller.get().findViewById(R.id.prompt_button_yes).performClick();
        return controller;
    }

    private CleanUPActivity runManualCleanup() {
        CleanUPActivity activity = answerYes().get();
        // board.idle runs after the click so the queued work of the run can proceed before the
        // activity is returned; tests that need the run's end still call runUntil.
        board.idle();
        return activity;
    }

    /**
     * Casts each child of the information layout to TextView, so a child of any other type throws
     * ClassCastException; the list keeps child order, which the tests compare with the expected
     * order of steps.
     */
    private static List<String> lines(CleanUPActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.information_layout);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            lines.add(((TextView) layout.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    /**
     * Gives the first broadcast sent with this action, or null when none was sent, which the test
     * with nothing enabled relies on.
     */
    private Intent broadcast(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).findFirst().orElse(null);
    }

    @Test
    public void fullRunResetsEachPartAndGoesHome() throws Exception {
        board.configure(600, true, true, true);
        CleanUPActivity activity = runManualCleanup();
        // runUntil reports whether the condition came true; the run counts as over once an
        // activity has been started, and that activity is the home intent checked at the end.
        assertTrue(board.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));

        // The steps must appear in exactly this order, one line each.
        assertEquals(Arrays.asList("Clearing the browser…", "Restoring the launcher…",
                "Resetting the wallpaper…", "Closing documents…", "Clearing app preferences…"), lines(activity));
        assertEquals("com.norletor.enw.kapp",
                broadcast("com.norletor.kappiq.ui.approachexperience.receivers.CLEAN_AND_PUSH_TO_THE_LIB").getPackage());
        Intent browser = broadcast("com.norletor.intent.action.CLEANUP");
        assertEquals(Board.BROWSER_PACKAGE, browser.getPackage());
        assertTrue(browser.getBooleanExtra("clean_bookmarks", false));
        // Each of Board's two other apps must receive the cleanup exactly once.
        assertEquals(1, board.otherApps[0].received);
        assertEquals(1, board.otherApps[1].received);
        assertEquals(Arrays.asList("reset_wallpaper", "reset_ui_workspace", "reset_recent_activities"),
                board.launcher.calls);
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class))
                .isPackageForceStoppedAsUser("com.norletor.smartmirror", 0));

        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.norletor.cleanup.CANCEL_AUTO_CLEANUP", cancel.getAction());
        // The default of true makes this check fail when the extra is missing, so the cancel
        // intent has to carry automatic set to false.
        assertFalse(cancel.getBooleanExtra("automatic", true));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(home.getBooleanExtra("afterCleanUp", false));
    }

    @Test
    public void runWithNothingEnabledIsEmptyAndFinishes() throws Exception {
        board.configure(600, false, false, false);
        CleanUPActivity activity = runManualCleanup();
        // With every switch off, the run ends by finishing the activity, which runUntil waits for.
        assertTrue(board.runUntil(activity::isFinishing));
        // The layout then holds a single empty line rather than no children.
        assertEquals(Arrays.asList(""), lines(activity));
        assertTrue(board.launcher.calls.isEmpty());
        assertEquals(null, broadcast("com.norletor.kappiq.ui.cleunupui.CLEANUP"));
        assertEquals("com.norletor.cleanup.CANCEL_AUTO_CLEANUP", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void pauseDuringTheOtherAppsBroadcastStopsTheRunAndResumeRunsItAgain() throws Exception {
        board.configure(600, false, true, false);
        ActivityController<CleanUPActivity> controller = answerYes();
        // Pending fragment transactions are run first, so the process fragment is in place before
        // the pause.
        controller.get().getFragmentManager().executePendingTransactions();
        controller.pause();
        board.idle();
        // One delivery has happened by the time of the pause; after resume the run starts again
        // and the same app receives a second one, so a resumed run repeats the broadcast instead
        // of going on from where it stopped.
        assertEquals(1, board.otherApps[0].received);
        controller.resume();
        assertTrue(board.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(2, board.otherApps[0].received);
    }

    @Test
    public void progressTimeIsTheActionsSumAtLeast1500() {
        board.configure(600, false, false, false);
        CleanUPActivity activity = runManualCleanup();
        // A fresh presenter is bound to the activity's process fragment through onResume before
        // its durations are asked.
        CleanUpProcessPresenter presenter = new CleanUpProcessPresenter();
        presenter.onResume((CleanUPProcessFragment) activity.getFragmentManager()
                .findFragmentById(R.id.activity_clean_up_container), false);
        // EMPTY alone gives the floor of 1500; browser, launcher and other apps add up to 6500,
        // which is above the floor and so comes back unchanged.
        assertEquals(1500, presenter.getDurationFor(Arrays.asList(CleanUpAction.EMPTY)));
        assertEquals(6500, presenter.getDurationFor(Arrays.asList(
                CleanUpAction.BROWSER, CleanUpAction.LAUNCHER, CleanUpAction.OTHER_APPS)));
    }
}
