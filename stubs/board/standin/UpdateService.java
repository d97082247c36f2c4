/*
 * Alarms are found by equals on their listener or operation and fire through a main-looper
 * Handler; setting an existing key replaces the alarm but keeps its priority, and firing removes
 * it before the callback runs. Tag and package arguments are ignored.
 */
package standin;

import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTAMX0UpdateService;
import android.os.ISMARTAlarmListener;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;

import com.norletor.commonframework.SMARTPendingIntent;
import com.norletor.commonframework.SMARTUpdateService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Board stand-in (run-time): the firmware's update service. It holds wake locks by token, keeps
 * alarms that fire on the main looper (inactivity alarms restart on user activity of a matching
 * type), tells user-activity and wake-lock subscribers, and records the update-flow calls, which
 * answer {@link #answer}.
 */
public final class UpdateService extends ISMARTAMX0UpdateService.Stub {

    /** One alarm, keyed by its listener or its operation. */
    public static final class Alarm {
        public final int mode;
        public final int type;
        public final long timeMs;
        public final ISMARTAlarmListener listener;
        public final SMARTPendingIntent operation;
        public int priority = SMARTUpdateService.DEFAULT_PRIORITY;
        public long scheduledTime;
        private final Runnable fire;

        Alarm(int mode, int type, long timeMs, ISMARTAlarmListener listener,
                SMARTPendingIntent operation, UpdateService owner) {
            this.mode = mode;
            this.type = type;
            this.timeMs = timeMs;
            this.listener = listener;
            this.operation = operation;
            fire = () -> owner.fire(this);
        }

        boolean isInactivity() {
            return (mode & SMARTUpdateService.ALARM_TYPE_MASK) == SMARTUpdateService.INACTIVITY_ALARM;
        }

        boolean isFor(Object key) {
            return key.equals(listener) || key.equals(operation);
        }
    }

    public final Map<IBinder, Integer> wakeLocks = new LinkedHashMap<>();
    public final List<Alarm> alarms = new ArrayList<>();
    public final List<String> calls = new ArrayList<>();
    public boolean answer = true;
    private final Map<ISMARTAlarmListener, Integer> activitySubscribers = new LinkedHashMap<>();
    private final Map<ISMARTAlarmListener, Integer> wakeLockSubscribers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The alarm set for this listener or operation, or null. */
    private Alarm alarmFor(Object key) {
        for (Alarm alarm : alarms) {
            if (alarm.isFor(key)) {
                return alarm;
            }
        }
        return null;
    }

    private boolean record(String call) {
        calls.add(call);
        return answer;
    }

    @Override public boolean sendPendingUpdate() {
        return record("sendPendingUpdate");
    }

    @Override public boolean sendPendingUserUpdate() {
        return record("sendPendingUserUpdate");
    }

    @Override public boolean sendUpdateCompleted(boolean installed) {
        return record("sendUpdateCompleted " + installed);
    }

    @Override public boolean sendUpdateProceed(boolean force) {
        return record("sendUpdateProceed " + force);
    }

    @Override public boolean sendBsqFirmwareUpdate(String filename) {
        return record("sendBsqFirmwareUpdate " + filename);
    }

    @Override public boolean isBootUpdatesCompleted() {
        return record("isBootUpdatesCompleted");
    }

    @Override public void setAutoSendBootUpdatesOnCrash(IBinder client, boolean send) {
        record("setAutoSendBootUpdatesOnCrash " + send);
    }

    @Override public void sendBootUpdatesCompleted(IBinder client) {
        record("sendBootUpdatesCompleted");
    }

    @Override public boolean isUpdatePowerState() {
        return record("isUpdatePowerState");
    }

    @Override public void onBeforeSleep(int selfUpdateTimeMs) {
        record("onBeforeSleep " + selfUpdateTimeMs);
    }

    @Override public void acquireWakeLock(IBinder token, int flags, String tag, String packageName)
            throws RemoteException {
        wakeLocks.put(token, flags);
        notifyWakeLockChange(flags);
    }

    @Override public void releaseWakeLock(IBinder token) throws RemoteException {
        Integer flags = wakeLocks.remove(token);
        if (flags != null) {
            notifyWakeLockChange(flags);
        }
    }

    /** The low byte is a value (0, PARTIAL or FULL), the higher bits are flags. */
    @Override public boolean isWakeLockHeld(int flags) {
        int type = flags & SMARTUpdateService.ALARM_TYPE_MASK;
        // Example: a query of type PARTIAL with no flag bits matches any held lock of that type; a
        // query with only flag bits matches a lock sharing one of them, whatever its type.
        return wakeLocks.values().stream().anyMatch(held ->
                (type != 0 && (held & SMARTUpdateService.ALARM_TYPE_MASK) == type)
                || (held & flags & ~SMARTUpdateService.ALARM_TYPE_MASK) != 0);
    }

    @Override public void setWakeLockChangeAlarm(int flags, ISMARTAlarmListener listener) {
        wakeLockSubscribers.put(listener, flags);
    }

    @Override public void cancelWakeLockChangeAlarm(ISMARTAlarmListener listener) {
        wakeLockSubscribers.remove(listener);
    }

    private void notifyWakeLockChange(int flags) throws RemoteException {
        for (Map.Entry<ISMARTAlarmListener, Integer> entry : new ArrayList<>(wakeLockSubscribers.entrySet())) {
            // Subscribers are told only when their flags share a bit with the lock's flags.
            if ((entry.getValue() & flags) != 0) {
                entry.getKey().onAlarm();
            }
        }
    }

    @Override public void setAlarmListener(int mode, long triggerAtMs, ISMARTAlarmListener listener,
            String tag, String packageName) {
        set(new Alarm(mode, 0, triggerAtMs, listener, null, this), listener);
    }

    @Override public void setInactivityAlarmListener(int mode, int type, long inactivityTimeMs,
            ISMARTAlarmListener listener, String tag, String packageName) {
        set(new Alarm(mode, type, inactivityTimeMs, listener, null, this), listener);
    }

    @Override public void setAlarmOperation(int mode, long triggerAtMs, SMARTPendingIntent operation,
            String tag, String packageName) {
        set(new Alarm(mode, 0, triggerAtMs, null, operation, this), operation);
    }

    @Override public void setInactivityAlarmOperation(int mode, int type, long inactivityTimeMs,
            SMARTPendingIntent operation, String tag, String packageName) {
        set(new Alarm(mode, type, inactivityTimeMs, null, operation, this), operation);
    }

    @Override public void setAlarmListenerPriority(ISMARTAlarmListener listener, int priority) {
        setPriority(listener, priority);
    }

    @Override public void setAlarmOperationPriority(SMARTPendingIntent operation, int priority) {
        setPriority(operation, priority);
    }

    @Override public void cancelAlarmListener(ISMARTAlarmListener listener) {
        cancel(listener);
    }

    @Override public void cancelAlarmOperation(SMARTPendingIntent operation) {
        cancel(operation);
    }

    @Override public long getAlarmScheduledTime(SMARTPendingIntent operation) {
        Alarm alarm = alarmFor(operation);
        // Zero when no alarm is set, including after the alarm has fired.
        return (alarm != null) ? alarm.scheduledTime : 0;
    }

    @Override public void triggerUserActivity(int type) throws RemoteException {
        for (Alarm alarm : alarms) {
            if (alarm.isInactivity() && (alarm.type & type) != 0) {
                schedule(alarm);
            }
        }
        for (Map.Entry<ISMARTAlarmListener, Integer> entry : new ArrayList<>(activitySubscribers.entrySet())) {
            if ((entry.getValue() & type) != 0) {
                entry.getKey().onAlarm();
            }
        }
    }

    @Override public void subscribeUserActivity(int type, ISMARTAlarmListener listener) {
        activitySubscribers.put(listener, type);
    }

    @Override public void unsubscribeUserActivity(ISMARTAlarmListener listener) {
        activitySubscribers.remove(listener);
    }

    public int subscriberCount() {
        return activitySubscribers.size();
    }

    private void set(Alarm alarm, Object key) {
        Alarm old = alarmFor(key);
        if (old != null) {
            alarm.priority = old.priority;
        }
        cancel(key);
        alarms.add(alarm);
        schedule(alarm);
    }

    /** Due times are on the board's clock, which under Robolectric is the main looper's. */
    private void schedule(Alarm alarm) {
        // Inactivity alarms count timeMs from now; elapsed alarms subtract elapsedRealtime, so one
        // due at 5000 when elapsedRealtime is 3000 waits 2000 ms; others count from wall time. A
        // due time in the past clamps to 0 and fires on the next idle.
        long now = ShadowSystem.currentTimeMillis();
        long delay;
        if (alarm.isInactivity()) {
            delay = alarm.timeMs;
        } else if ((alarm.mode & SMARTUpdateService.ALARM_TYPE_MASK) == SMARTUpdateService.ELAPSED_REALTIME_ALARM) {
            delay = alarm.timeMs - SystemClock.elapsedRealtime();
        } else {
            delay = alarm.timeMs - now;
        }
        // Removing first keeps a rescheduled alarm from firing twice.
        handler.removeCallbacks(alarm.fire);
        alarm.scheduledTime = now + Math.max(0, delay);
        handler.postDelayed(alarm.fire, Math.max(0, delay));
    }

    private void setPriority(Object key, int priority) {
        Alarm alarm = alarmFor(key);
        if (alarm != null) {
            alarm.priority = priority;
        }
    }

    private void cancel(Object key) {
        Alarm alarm = alarmFor(key);
        if (alarm != null) {
            handler.removeCallbacks(alarm.fire);
            alarms.remove(alarm);
        }
    }

    private void fire(Alarm alarm) {
        alarms.remove(alarm);
        if (alarm.operation != null) {
            alarm.operation.send(RuntimeEnvironment.getApplication());
        } else {
            try {
                alarm.listener.onAlarm();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
