/*
 * Each call logs its name with only its flags, its counter or whether the callback was non-null;
 * tag ids, tag info and asset ids are not recorded.
 */
package standin;

import android.os.ParcelUuid;

import com.norletor.commonframework.nfc.api.INfcRfidCallback;
import com.norletor.commonframework.nfc.api.INfcRfidManager;
import com.norletor.commonframework.nfc.api.NfcTagId;
import com.norletor.commonframework.nfc.api.NfcTagInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Board stand-in (run-time): the NFC/RFID manager of the IO-control service, or of the NFC
 * emulation service. It records each call it gets; setCallback answers {@link #callbackAnswer}.
 */
public final class NfcManager extends INfcRfidManager.Stub {

    public final List<String> calls = new ArrayList<>();
    public boolean callbackAnswer = true;

    @Override public void write(NfcTagId tagId, NfcTagInfo tagInfo, int flags) {
        calls.add("write " + flags);
    }

    @Override public void erase(NfcTagId tagId, int flags) {
        calls.add("erase " + flags);
    }

    @Override public void updateCounter(NfcTagId tagId, ParcelUuid assetId, int counterVal) {
        calls.add("updateCounter " + counterVal);
    }

    @Override public void cancelPendingOperations() {
        calls.add("cancelPendingOperations");
    }

    @Override public boolean setCallback(INfcRfidCallback callback) {
        calls.add("setCallback " + (callback != null));
        return callbackAnswer;
    }

    @Override public void setTestCallback(INfcRfidCallback callback) {
        calls.add("setTestCallback " + (callback != null));
    }

    @Override public void setDisableTagRead(boolean disabled) {
        calls.add("setDisableTagRead " + disabled);
    }
}
