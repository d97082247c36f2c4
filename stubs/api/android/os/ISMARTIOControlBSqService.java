/*
 * IO-control calls; Stub.asInterface gives null for a binder lacking a local interface, where AIDL
 * would return a Proxy.
 */
package android.os;

import com.norletor.commonframework.nfc.api.INfcRfidManager;

/**
 * Stand-in for the board firmware's IO-control service interface (compile-time API, called members
 * only). Inputs are given by their ids. Stub.asInterface answers for binders in this process.
 */
public interface ISMARTIOControlBSqService extends IInterface {

    INfcRfidManager getNfcRfidManager() throws RemoteException;

    int getIqVideoInput() throws RemoteException;

    int getCurrentVideoInput() throws RemoteException;

    void registerEventListener(ISMARTIOControlEventListener listener) throws RemoteException;

    void unregisterEventListener(ISMARTIOControlEventListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ISMARTIOControlBSqService {
        private static final String DESCRIPTOR = "android.os.ISMARTIOControlBSqService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTIOControlBSqService asInterface(IBinder binder) {
            return (binder == null) ? null : (ISMARTIOControlBSqService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
