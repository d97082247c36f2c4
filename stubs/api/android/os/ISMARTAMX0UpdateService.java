/*
 * Declares the update service's calls; the nested Stub attaches itself under one descriptor, and
 * asInterface hands back a binder in this process as this interface.
 */
package android.os;

import com.norletor.commonframework.SMARTPendingIntent;

/**
 * Stand-in for the board firmware's update service interface (compile-time API, called members
 * only): update flow, wake locks, alarms and user activity. Stub.asInterface answers for binders in
 * this process.
 */
public interface ISMARTAMX0UpdateService extends IInterface {

    boolean sendPendingUpdate() throws RemoteException;

    boolean sendPendingUserUpdate() throws RemoteException;

    boolean sendUpdateCompleted(boolean installed) throws RemoteException;

    boolean sendUpdateProceed(boolean force) throws RemoteException;

    boolean sendBsqFirmwareUpdate(String filename) throws RemoteException;

    boolean isBootUpdatesCompleted() throws RemoteException;

    void setAutoSendBootUpdatesOnCrash(IBinder client, boolean send) throws RemoteException;

    void sendBootUpdatesCompleted(IBinder client) throws RemoteException;

    boolean isUpdatePowerState() throws RemoteException;

    void acquireWakeLock(IBinder token, int flags, String tag, String packageName) throws RemoteException;

    void releaseWakeLock(IBinder token) throws RemoteException;

    boolean isWakeLockHeld(int flags) throws RemoteException;

    void setWakeLockChangeAlarm(int flags, ISMARTAlarmListener listener) throws RemoteException;

    void cancelWakeLockChangeAlarm(ISMARTAlarmListener listener) throws RemoteException;

    void setAlarmListener(int mode, long triggerAtMs, ISMARTAlarmListener listener, String tag,
            String packageName) throws RemoteException;

    void setInactivityAlarmListener(int mode, int type, long inactivityTimeMs, ISMARTAlarmListener listener,
            String tag, String packageName) throws RemoteException;

    void setAlarmListenerPriority(ISMARTAlarmListener listener, int priority) throws RemoteException;

    void cancelAlarmListener(ISMARTAlarmListener listener) throws RemoteException;

    void setAlarmOperation(int mode, long triggerAtMs, SMARTPendingIntent operation, String tag,
            String packageName) throws RemoteException;

    void setInactivityAlarmOperation(int mode, int type, long inactivityTimeMs, SMARTPendingIntent operation,
            String tag, String packageName) throws RemoteException;

    void setAlarmOperationPriority(SMARTPendingIntent operation, int priority) throws RemoteException;

    void cancelAlarmOperation(SMARTPendingIntent operation) throws RemoteException;

    long getAlarmScheduledTime(SMARTPendingIntent operation) throws RemoteException;

    void onBeforeSleep(int selfUpdateTimeMs) throws RemoteException;

    void triggerUserActivity(int type) throws RemoteException;

    void subscribeUserActivity(int type, ISMARTAlarmListener listener) throws RemoteException;

    void unsubscribeUserActivity(ISMARTAlarmListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTAMX0UpdateService {
        private static final String DESCRIPTOR = "android.os.ISMARTAMX0UpdateService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTAMX0UpdateService asInterface(IBinder binder) {
            // A binder with no local interface under this descriptor gives null here, unlike an
            // AIDL-generated Stub, which wraps such a binder in a Proxy.
            return (binder == null) ? null : (ISMARTAMX0UpdateService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
