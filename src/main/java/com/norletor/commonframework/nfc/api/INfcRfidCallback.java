package com.norletor.commonframework.nfc.api;

import android.os.IInterface;

/**
 * Receives the NFC/RFID manager's tag events.
 */
public interface INfcRfidCallback extends IInterface {
}
