/*
 * Alarm listener calls; Stub.asInterface gives null for remote binders, where AIDL returns a
 * Proxy.
 */
package android.os;

/**
 * Stand-in for the board firmware's alarm listener interface (compile-time API, called members
 * only). Stub.asInterface answers for binders in this process.
 */
public interface ISMARTAlarmListener extends IInterface {

    void onAlarm() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTAlarmListener {
        private static final String DESCRIPTOR = "android.os.ISMARTAlarmListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTAlarmListener asInterface(IBinder binder) {
            return (binder == null) ? null : (ISMARTAlarmListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
