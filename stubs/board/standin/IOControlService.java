/*
 * selectInput notifies a copy of the listener list, so a listener may unregister while being told;
 * a listener registered twice is told twice.
 */
package standin;

import android.os.ISMARTIOControlBSqService;
import android.os.ISMARTIOControlEventListener;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Board stand-in (run-time): the firmware's IO-control service. It knows the board's video inputs
 * by id, the current one, tells its listeners when an input is selected, and serves its NFC
 * manager.
 */
public final class IOControlService extends ISMARTIOControlBSqService.Stub {

    public static final int IQ_INPUT = 0;
    public static final int HDMI1_INPUT = 1;

    public final NfcManager nfcManager = new NfcManager();
    private final List<ISMARTIOControlEventListener> listeners = new ArrayList<>();
    private int currentInput = IQ_INPUT;

    /** Switches the board to the input and tells the listeners. */
    public void selectInput(int inputId) throws RemoteException {
        currentInput = inputId;
        for (ISMARTIOControlEventListener listener : new ArrayList<>(listeners)) {
            listener.onVideoInputSelected(inputId);
        }
    }

    @Override public NfcManager getNfcRfidManager() {
        return nfcManager;
    }

    @Override public int getIqVideoInput() {
        return IQ_INPUT;
    }

    @Override public int getCurrentVideoInput() {
        return currentInput;
    }

    @Override public void registerEventListener(ISMARTIOControlEventListener listener) {
        listeners.add(listener);
    }

    @Override public void unregisterEventListener(ISMARTIOControlEventListener listener) {
        listeners.remove(listener);
    }
}
