/*
 * Tests SMARTUpdateService, the wrapper over the ISMARTAMX0UpdateService binder, against Board's
 * update service, whose recorded wake locks, alarms and calls the tests read and whose answer
 * field they set. Time only moves when wait idles the main looper for a given span, so alarms and
 * handler posts fire at known moments. One listener subclass counts each onAlarm in the alarms
 * field, which the tests read after waiting. The last test builds the wrapper over a proxy on
 * which every call throws RemoteException, to see how each kind of call behaves when the binder
 * fails.
 */
package com.norletor.commonframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.BoardServiceRegistry;
import android.content.Intent;
import android.os.Handler;
import android.os.ISMARTAMX0UpdateService;
import android.os.Looper;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import standin.Board;
import standin.UpdateService;

/** The update service wrapper's wake locks, alarms, user activity and update-flow calls. */
@RunWith(RobolectricTestRunner.class)
public class SMARTUpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateService board;
    private SMARTUpdateService service;
    private int alarms;

    /**
     * The listener is built on a main-looper handler, and its onAlarm is only seen by the tests
     * after wait has idled that looper.
     */
    private final SMARTUpdateService.AlarmListener listener =
            new SMARTUpdateService.AlarmListener(new Handler(Looper.getMainLooper())) {
                @Override public void onAlarm() {
                    alarms++;
                }
            };

    @Before
    public void setUp() {
        // A new Board is built for each test, and the wrapper is created after it; create gives
        // null when the service is not registered, as the next test shows.
        board = new Board().updateService;
        service = SMARTUpdateService.create(app);
    }

    /**
     * Moves the main looper's clock forward by millis and runs everything due by then; wait(0)
     * runs only what is already due.
     */
    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void createNeedsTheBoardService() {
        // With the service name removed from BoardServiceRegistry, create gives null instead of a
        // wrapper.
        BoardServiceRegistry.unregister("SMARTAMX0UpdateService");
        assertNull(SMARTUpdateService.create(app));
    }

    @Test
    public void wakeLockIsCountedAndHeldOnce() {
        // Two acquires leave a single lock record on the board, and two releases are needed before
        // the lock is free; a third release throws, with the tag t in its message.
        SMARTUpdateService.WakeLock lock = service.newWakeLock(SMARTUpdateService.FULL_WAKE_LOCK, "t");
        lock.acquire();
        lock.acquire();
        assertEquals(1, board.wakeLocks.size());
        assertTrue(service.isWakeLockHeld(SMARTUpdateService.FULL_WAKE_LOCK));
        lock.release();
        assertTrue(lock.isHeld());
        lock.release();
        assertFalse(lock.isHeld());
        assertFalse(service.isWakeLockHeld(SMARTUpdateService.FULL_WAKE_LOCK));
        RuntimeException e = assertThrows(RuntimeException.class, lock::release);
        assertEquals("WakeLock under-locked t", e.getMessage());
    }

    @Test
    public void timedAcquireAndHeldStateRelease() {
        SMARTUpdateService.WakeLock lock = service.newWakeLock(SMARTUpdateService.PARTIAL_WAKE_LOCK, "t");
        lock.acquire(new Handler(Looper.getMainLooper()), 500);
        // After timed acquires of 500 and 1000 ms the lock is still held at 999 ms and is free at
        // 1000 ms, so the earlier timeout does not end the hold.
        lock.acquire(new Handler(Looper.getMainLooper()), 1000);
        wait(999);
        assertTrue(lock.isHeld());
        wait(1);
        assertFalse(lock.isHeld());

        lock.acquire();
        lock.acquire();
        // setHeldState(false) removes the board's record even after two acquires, and
        // setHeldState(true) holds the lock again.
        lock.setHeldState(false);
        assertTrue(board.wakeLocks.isEmpty());
        lock.setHeldState(true);
        assertTrue(lock.isHeld());
    }

    @Test
    public void wakeLockChangeAlarmTellsOfMatchingLocks() {
        // The change alarm is set for the MUTE_AUDIO flag, so of one PARTIAL and one MUTE_AUDIO
        // acquire only the second counts, giving one alarm.
        service.setWakeLockChangeAlarm(SMARTUpdateService.MUTE_AUDIO_WAKE_LOCK, listener);
        service.newWakeLock(SMARTUpdateService.PARTIAL_WAKE_LOCK, "t").acquire();
        service.newWakeLock(SMARTUpdateService.MUTE_AUDIO_WAKE_LOCK, "t").acquire();
        wait(0);
        assertEquals(1, alarms);
        // Once the alarm is cancelled, a further matching acquire raises no alarm.
        service.cancelWakeLockChangeAlarm(listener);
        service.newWakeLock(SMARTUpdateService.MUTE_AUDIO_WAKE_LOCK, "t").acquire();
        wait(0);
        assertEquals(1, alarms);
    }

    @Test
    public void listenerAlarmRunsOnItsHandlerUnlessCancelled() {
        service.setAlarm(SMARTUpdateService.RTC_ALARM, ShadowSystem.currentTimeMillis() + 1000, "t", listener);
        // The priority set through the wrapper is the one the board records for the alarm.
        service.setAlarmPriority(listener, SMARTUpdateService.LOW_PRIORITY);
        assertEquals(SMARTUpdateService.LOW_PRIORITY, board.alarms.get(0).priority);
        wait(1000);
        assertEquals(1, alarms);

        // Touch activity at 900 ms restarts the 1000 ms inactivity count, so at 1800 ms in all the
        // alarm still has not fired; after cancelAlarm, a further 1000 ms still brings none.
        service.setInactivityAlarm(SMARTUpdateService.INACTIVITY_ALARM, SMARTUpdateService.TOUCH_ACTIVITY,
                1000, "t", listener);
        wait(900);
        service.triggerUserActivity(SMARTUpdateService.TOUCH_ACTIVITY);
        wait(900);
        assertEquals(1, alarms);
        service.cancelAlarm(listener);
        wait(1000);
        assertEquals(1, alarms);
    }

    @Test
    public void pendingIntentAlarmStartsItsServiceAtItsTime() {
        // The operation is a pending intent that starts the cleanup service as the owner user;
        // when its time comes, the service is started with action act.
        SMARTPendingIntent operation = SMARTPendingIntent.getServiceAsUser(0,
                new Intent("act").setClassName(app, "com.norletor.cleanup.service.CleanupService"),
                SMARTUserHandle.OWNER);
        long at = ShadowSystem.currentTimeMillis() + 5000;
        service.setAlarm(SMARTUpdateService.RTC_ALARM, at, "t", operation);
        service.setAlarmPriority(operation, SMARTUpdateService.HIGH_PRIORITY);
        // getAlarmScheduledTime reports the trigger time that was given, 5000 ms ahead of now.
        assertEquals(at, service.getAlarmScheduledTime(operation));
        assertEquals(SMARTUpdateService.HIGH_PRIORITY, board.alarms.get(0).priority);
        wait(5000);
        assertEquals("act", shadowOf(app).getNextStartedService().getAction());

        // An inactivity alarm that is cancelled straight after it is set starts nothing within its
        // 1000 ms.
        service.setInactivityAlarm(SMARTUpdateService.INACTIVITY_ALARM, 1, 1000, "t", operation);
        service.cancelAlarm(operation);
        wait(1000);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void userActivityReachesMatchingSubscribers() {
        // The subscriber is registered for key-press activity only, so the touch trigger does not
        // reach it and the key-press trigger does.
        service.subscribeUserActivity(SMARTUpdateService.KEY_PRESS_ACTIVITY, listener);
        service.triggerUserActivity(SMARTUpdateService.TOUCH_ACTIVITY);
        service.triggerUserActivity(SMARTUpdateService.KEY_PRESS_ACTIVITY);
        wait(0);
        assertEquals(1, alarms);
        service.unsubscribeUserActivity(listener);
        service.triggerUserActivity(SMARTUpdateService.KEY_PRESS_ACTIVITY);
        wait(0);
        assertEquals(1, alarms);
    }

    @Test
    public void updateFlowCallsPassThrough() {
        // The board's answer field sets what each boolean call returns, and its calls list records
        // each call with its arguments, in order.
        board.answer = false;
        assertFalse(service.sendPendingUpdate());
        board.answer = true;
        assertTrue(service.sendUpdateCompleted(true));
        assertTrue(service.sendBsqFirmwareUpdate("fw.bin"));
        // The wrapper's call takes no argument, but the interface call it reaches takes an IBinder
        // client, which the wrapper supplies.
        service.sendBootUpdatesCompleted();
        service.onBeforeSleep(5);
        assertEquals(Arrays.asList("sendPendingUpdate", "sendUpdateCompleted true",
                "sendBsqFirmwareUpdate fw.bin", "sendBootUpdatesCompleted", "onBeforeSleep 5"), board.calls);
    }

    @Test
    public void remoteExceptionGivesFalseMinusOneOrNothing() {
        // A dynamic proxy makes every interface call throw RemoteException.
        ISMARTAMX0UpdateService failing = (ISMARTAMX0UpdateService) Proxy.newProxyInstance(
                ISMARTAMX0UpdateService.class.getClassLoader(), new Class<?>[] {ISMARTAMX0UpdateService.class},
                (proxy, method, args) -> {
                    throw new RemoteException("gone");
                });
        SMARTUpdateService broken = new SMARTUpdateService(app, failing);
        // Queries then give false or -1 and setAlarm returns without error, while acquiring a wake
        // lock throws a RuntimeException.
        assertFalse(broken.isBootUpdatesCompleted());
        assertFalse(broken.isWakeLockHeld(-1));
        assertEquals(-1, broken.getAlarmScheduledTime(
                SMARTPendingIntent.getServiceAsUser(0, new Intent(), SMARTUserHandle.OWNER)));
        broken.setAlarm(SMARTUpdateService.RTC_ALARM, 0, "t", listener);
        assertThrows(RuntimeException.class, () -> broken.newWakeLock(1, "t").acquire());
    }

    @Test
    public void namesFollowTheirExamples() {
        // Set flags are named and joined with a bar, and a value the wrapper cannot name fully,
        // such as 0x102 or 0, gives UNKNOWN with the value in eight hex digits.
        assertEquals("PARTIAL|BLOCK_UI_ALARMS|BLOCK_ALL_ALARMS", SMARTUpdateService.getWakelockName(0x00000901));
        assertEquals("BLOCK_HW_BUTTONS", SMARTUpdateService.getWakelockName(0x00000400));
        assertEquals("UNKNOWN (0x00000102)", SMARTUpdateService.getWakelockName(0x00000102));
        assertEquals("UNKNOWN (0x00000000)", SMARTUpdateService.getWakelockName(0));
        // Alarm names put the base mode first and add any flag names after it; mode 0 on its own
        // is RTC.
        assertEquals("RTC", SMARTUpdateService.getAlarmName(0));
        assertEquals("ELAPSED_REALTIME|WAKEUP", SMARTUpdateService.getAlarmName(0x00000101));
        assertEquals("INACTIVITY|WAKEUP|USER_INTERACTION", SMARTUpdateService.getAlarmName(2306));
    }
}
