/*
 * Prints what each stage produced instead of asserting it, so the output is checked by eye. Every
 * broadcast is followed by startService. That helper peeks the pending service intent to print its
 * class and action, then lets the Board deliver it; peeking leaves the intent queued. The activity
 * is opened only after the second delivery, so the prompt texts printed are the ones the service's
 * start produced.
 */
package com.norletor.cleanup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.norletor.cleanup.ui.CleanUPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Board;
import standin.UpdateService;

/**
 * The start: runs the Cleanup app on Robolectric with the board stand-ins. The board boots, the
 * app's receiver starts its service, the first user activity arms the inactivity alarm, and a
 * manual cleanup request opens the prompt.
 * Run with: mvn -q test -Dtest=CleanupStart
 */
@RunWith(RobolectricTestRunner.class)
public class CleanupStart {

    @Test
    public void start() {
        Board board = new Board();
        board.configure(600, true, true, true);

        board.broadcast(Intent.ACTION_BOOT_COMPLETED);
        startService(board);
        // This is printed before the touch, so it shows how many alarms boot alone armed.
        System.out.println("Inactivity alarms armed after boot: " + board.updateService.alarms.size());
        board.touch();
        // timeMs is divided by 1000 for printing, so an alarm of 600_000 ms prints as 600 s.
        for (UpdateService.Alarm alarm : board.updateService.alarms) {
            System.out.println("First user activity armed the inactivity alarm: " + alarm.timeMs / 1000
                    + " s, mode " + alarm.mode + ", priority " + alarm.priority);
        }

        board.broadcast("com.android.systemui.channels.view.CLEAN_UP_ACTION");
        startService(board);
        ActivityController<CleanUPActivity> controller = board.openStartedActivity();
        Activity activity = controller.get();
        System.out.println("Activity: " + activity.getIntent().getAction());
        System.out.println("Prompt: " + text(activity, R.id.prompt_body_text));
        // The description holds one line per enabled part, so each part prints as its own bullet.
        // A trailing newline adds no empty bullet, because split drops trailing empty strings.
        for (String line : text(activity, R.id.description_of_cleanup).split("\n")) {
            System.out.println("  - " + line);
        }
    }

    private static void startService(Board board) {
        // If nothing was started, this is null and the following getComponent call throws, which
        // stops the run at that stage.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        System.out.println("Service started: " + intent.getComponent().getShortClassName()
                + ", action " + intent.getAction());
        board.deliverStartedServices();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
