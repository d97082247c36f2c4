/*
 * Tests the manual cleanup path and the activity's side effects on the Board. requestCleanup sends
 * the manual broadcast, delivers the started service and opens the activity it started. It returns
 * the controller so that a test can pause the activity or read it. Each test configures a policy
 * and three flags, which decide which parts the prompt lists.
 */
package com.norletor.cleanup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.UserManager;
import android.view.View;
import android.widget.TextView;

import com.norletor.cleanup.service.CleanupService;
import com.norletor.cleanup.ui.CleanUPActivity;
import com.norletor.cleanup.ui.CleanUPProcessFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Board;

/** Boot, the manual request, the prompt's answers, another user, the
 * wake lock and crash reporting. */
@RunWith(RobolectricTestRunner.class)
public class CleanupFlowTest {

    private static final String CLEAN_UP = "com.android.systemui.channels.view.CLEAN_UP_ACTION";

    private final Application app = RuntimeEnvironment.getApplication();
    private Board board;

    @Before
    public void setUp() {
        board = new Board();
        // Emptied so that each exact event-string comparison sees only this test's events.
        MixPanelWrapper.getTrackedEvents().clear();
    }

    private ActivityController<CleanUPActivity> requestCleanup() {
        board.broadcast(CLEAN_UP);
        board.deliverStartedServices();
        return board.openStartedActivity();
    }

    private static String text(CleanUPActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bootStartsServiceWhoseFirstUserActivityArmsTheInactivityAlarm() {
        board.configure(600, false, false, false);
        board.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Boot starts the service by component only, with no action.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(CleanupService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getAction());
        board.deliverStartedServices();
        // Before any user activity the service arms nothing but holds one update-service
        // subscription. The touch trades that subscription for a 600_000 ms alarm.
        assertTrue(board.updateService.alarms.isEmpty());
        assertEquals(1, board.updateService.subscriberCount());
        board.touch();
        assertEquals(1, board.updateService.alarms.size());
        assertEquals(600_000, board.updateService.alarms.get(0).timeMs);
        assertEquals(0, board.updateService.subscriberCount());
    }

    @Test
    public void manualRequestOpensPromptDescribingTheEnabledParts() {
        // With this configuration the description lists three parts, each ending in a newline, the
        // last one included.
        board.configure(600, true, true, false);
        CleanUPActivity activity = requestCleanup().get();
        assertEquals("com.norletor.kappiq.ui.approachexperience.receivers.MANUALLY_CLEAN_UP",
                activity.getIntent().getAction());
        assertEquals("Clean up the board?", text(activity, R.id.prompt_body_text));
        assertEquals("Clear the browser history and bookmarks\nClose all open documents\n"
                + "Reset the preferences of the apps\n", text(activity, R.id.description_of_cleanup));
        // The no button is hidden; tests decline through the cancel button instead.
        assertEquals(View.GONE, activity.findViewById(R.id.prompt_button_no).getVisibility());
    }

    @Test
    public void promptWithoutPartsHidesTheInformation() {
        board.configure(600, false, false, false);
        CleanUPActivity activity = requestCleanup().get();
        // With no parts enabled there is nothing to describe, so both the information label and
        // its button are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.information_label).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.infobtn).getVisibility());
    }

    @Test
    public void anotherUserGetsNoServiceAndNoActivity() {
        UserManager userManager = app.getSystemService(UserManager.class);
        // Adds user 10 and switches to it, so the foreground user is no longer the system user.
        shadowOf(userManager).addUser(10, "guest", 0);
        shadowOf(userManager).switchUser(10);
        board.broadcast(CLEAN_UP);
        // That user's broadcast starts no service, and an activity built directly finishes itself
        // during setup.
        assertNull(shadowOf(app).getNextStartedService());
        CleanUPActivity activity = org.robolectric.Robolectric.buildActivity(CleanUPActivity.class,
                new Intent("com.norletor.kappiq.ui.approachexperience.receivers.MANUALLY_CLEAN_UP")).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesStartsTheProcessAndDisablesBack() {
        board.configure(600, false, false, false);
        CleanUPActivity activity = requestCleanup().get();
        activity.findViewById(R.id.prompt_button_yes).performClick();
        // Once yes is pressed, back is ignored and the activity stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // idle lets the pending fragment transaction to the process fragment run.
        board.idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.activity_clean_up_container)
                instanceof CleanUPProcessFragment);
        assertEquals("[Cleanup Invoked {How=Manually, Help Invoked=false, Canceled By User=false}]",
                MixPanelWrapper.getTrackedEvents().toString());
    }

    @Test
    public void noClosesTheActivity() {
        board.configure(600, false, false, false);
        CleanUPActivity activity = requestCleanup().get();
        // Cancel serves as no: it finishes the activity and records a user cancel.
        activity.findViewById(R.id.prompt_button_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("[Cleanup Invoked {How=Manually, Help Invoked=false, Canceled By User=true}]",
                MixPanelWrapper.getTrackedEvents().toString());
    }

    @Test
    public void informationLinkRevealsTheDescription() throws Exception {
        board.configure(600, false, true, false);
        CleanUPActivity activity = requestCleanup().get();
        View label = activity.findViewById(R.id.information_label);
        label.performClick();
        // The reveal completes asynchronously; the label turning unclickable marks its end, after
        // which both parts are visible.
        board.runUntil(() -> !label.isClickable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description_of_cleanup_head).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description_of_cleanup).getVisibility());
        assertFalse(activity.findViewById(R.id.infobtn).isClickable());
        activity.findViewById(R.id.prompt_button_cancel).performClick();
        // Help Invoked=true records that the information was opened before the cancel.
        assertEquals("[Cleanup Invoked {How=Manually, Help Invoked=true, Canceled By User=true}]",
                MixPanelWrapper.getTrackedEvents().toString());
    }

    @Test
    public void wakeLockIsHeldWhileResumed() {
        board.configure(600, false, false, false);
        ActivityController<CleanUPActivity> controller = requestCleanup();
        // Opening the activity takes one wake lock, with the value 1023 pinned as the update
        // service receives it; pausing releases it.
        assertEquals(Integer.valueOf(1023), board.updateService.wakeLocks.values().iterator().next());
        controller.pause();
        assertTrue(board.updateService.wakeLocks.isEmpty());
    }

    @Test
    public void crashReportingFollowsShareUsageData() {
        requestCleanup();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // With the default share-usage setting, collection is on and the board details are set as
        // crash keys. The configuration reads Unknown, as ModuleType has no other constant.
        assertTrue(crashlytics.getCollectionEnabled());
        assertEquals(BoardConfiguration.getHashedBuildNumber(app), crashlytics.getUserId());
        assertEquals("Unknown", crashlytics.getCustomKeys().get("boardConfiguration"));
        assertEquals(android.os.Build.TYPE + "Build", crashlytics.getCustomKeys().get("buildType"));
        assertNotNull(crashlytics.getCustomKeys().get("deviceType"));

        // After share-usage is turned off, the next request turns collection off, so the setting
        // is applied again per request.
        board.settings.set("board_share_usage_data_key", 0);
        requestCleanup();
        assertFalse(crashlytics.getCollectionEnabled());
    }
}
