/*
 * Remote binders get null from asInterface here; generated AIDL code returns a proxy.
 */
package android.os;

/**
 * Stand-in for the board firmware's IO-control event listener (compile-time API, called members
 * only). Stub.asInterface answers for binders in this process.
 */
public interface ISMARTIOControlEventListener extends IInterface {

    void onVideoInputSelected(int inputId) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTIOControlEventListener {
        private static final String DESCRIPTOR = "android.os.ISMARTIOControlEventListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTIOControlEventListener asInterface(IBinder binder) {
            return (binder == null) ? null : (ISMARTIOControlEventListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
