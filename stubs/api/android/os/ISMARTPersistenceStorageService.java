/*
 * A binder from another process gives null from asInterface here, where generated AIDL returns a
 * proxy.
 */
package android.os;

/**
 * Stand-in for the board firmware's persistence storage interface (compile-time API, called
 * members only). Stub.asInterface answers for binders in this process.
 */
public interface ISMARTPersistenceStorageService extends IInterface {

    /** The name of the board's module type. */
    String getModuleType() throws RemoteException;

    abstract class Stub extends Binder implements ISMARTPersistenceStorageService {
        private static final String DESCRIPTOR = "android.os.ISMARTPersistenceStorageService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISMARTPersistenceStorageService asInterface(IBinder binder) {
            return (binder == null) ? null : (ISMARTPersistenceStorageService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
