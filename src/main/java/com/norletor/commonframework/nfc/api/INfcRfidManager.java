/*
 * Declares the tag manager's binder interface and a Stub base for in-process implementations. Stub
 * attaches itself under the interface descriptor so that asInterface can find it through
 * queryLocalInterface.
 */
package com.norletor.commonframework.nfc.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelUuid;
import android.os.RemoteException;

/**
 * The board's NFC/RFID tag manager, served by the IO-control service or the NFC emulation service.
 */
public interface INfcRfidManager extends IInterface {

    void write(NfcTagId tagId, NfcTagInfo tagInfo, int flags) throws RemoteException;

    void erase(NfcTagId tagId, int flags) throws RemoteException;

    void updateCounter(NfcTagId tagId, ParcelUuid assetId, int counterVal) throws RemoteException;

    void cancelPendingOperations() throws RemoteException;

    boolean setCallback(INfcRfidCallback callback) throws RemoteException;

    void setTestCallback(INfcRfidCallback callback) throws RemoteException;

    void setDisableTagRead(boolean disabled) throws RemoteException;

    /** Base of a manager served from a binder. */
    abstract class Stub extends Binder implements INfcRfidManager {
        private static final String DESCRIPTOR = "com.norletor.commonframework.nfc.api.INfcRfidManager";

        public Stub() {
            // Registers this object under DESCRIPTOR. Without this, queryLocalInterface would not
            // return the object for its own binder.
            attachInterface(this, DESCRIPTOR);
        }

        /** The manager behind the binder, or null for a null binder or another interface. */
        public static INfcRfidManager asInterface(IBinder binder) {
            // Only an object attached in this process under DESCRIPTOR comes back. A binder from
            // another process yields null, as queryLocalInterface does for remote binders.
            return (binder == null) ? null : (INfcRfidManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
