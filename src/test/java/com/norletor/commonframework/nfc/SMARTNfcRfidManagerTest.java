/*
 * Tests SMARTNfcRfidManager against Board's IO-control service, whose nfcManager records each call
 * it receives in calls and answers setCallback with callbackAnswer. With that service registered,
 * every call passes through and the manager is ready; with it unregistered, calls are dropped and
 * setCallback answers true. With the usb_emulation property set, the manager instead binds the
 * emulation service while a callback or a test callback is set, and unbinds it once both are
 * cleared.
 */
package com.norletor.commonframework.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.BoardServiceRegistry;
import android.content.ComponentName;
import android.os.Looper;
import android.os.ParcelUuid;

import com.norletor.commonframework.nfc.api.INfcRfidCallback;
import com.norletor.commonframework.nfc.api.NfcTagId;
import com.norletor.commonframework.nfc.api.NfcTagInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import standin.Board;
import standin.NfcManager;

/** Tag calls through the IO-control service, and the emulation service on userdebug. */
@RunWith(RobolectricTestRunner.class)
public class SMARTNfcRfidManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A callback that returns null is enough, since these tests only look at whether one is set.
     */
    private final INfcRfidCallback callback = () -> null;
    private NfcManager board;

    @Before
    public void setUp() {
        // Read once, when SMARTNfcRfidManager is first loaded.
        ShadowBuild.setType("userdebug");
        board = new Board().ioControl.nfcManager;
    }

    @Test
    public void callsReachTheBoardsManager() {
        SMARTNfcRfidManager manager = new SMARTNfcRfidManager(app);
        assertTrue(manager.isReady());
        // The trailing numbers differ from call to call, so each recorded entry can be matched to
        // its call.
        manager.write(new NfcTagId(), new NfcTagInfo(), 1);
        manager.erase(new NfcTagId(), 2);
        manager.updateCounter(new NfcTagId(), new ParcelUuid(UUID.randomUUID()), 3);
        manager.cancelPendingOperations();
        manager.setDisableTagRead(true);
        manager.setTestCallback(callback);
        // With callbackAnswer false, setCallback returns false, so the board's answer is passed
        // back to the caller.
        board.callbackAnswer = false;
        assertFalse(manager.setCallback(callback));
        assertEquals(Arrays.asList("write 1", "erase 2", "updateCounter 3", "cancelPendingOperations",
                "setDisableTagRead true", "setTestCallback true", "setCallback true"), board.calls);
    }

    @Test
    public void withoutTheServiceCallsAreDropped() {
        // Without the IO-control service the manager is not ready, erase does nothing, and
        // setCallback returns true even though the board would answer false.
        BoardServiceRegistry.unregister("SMARTIOControlBSqService");
        SMARTNfcRfidManager manager = new SMARTNfcRfidManager(app);
        assertFalse(manager.isReady());
        manager.erase(new NfcTagId(), 2);
        board.callbackAnswer = false;
        assertTrue(manager.setCallback(callback));
        assertTrue(board.calls.isEmpty());
    }

    @Test
    public void usbEmulationBindsWhileACallbackIsSet() {
        // The property turns on the emulation path, and the shadow answers a bind to this
        // component with a separate NfcManager.
        ShadowSystemProperties.override("persist.smart.nfc.usb_emulation", "true");
        NfcManager emulated = new NfcManager();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.norletor.nfc.serviceapi", "com.norletor.nfc.serviceapi.NfcServiceApiService"), emulated);
        SMARTNfcRfidManager manager = new SMARTNfcRfidManager(app);
        assertFalse(manager.isReady());

        // Before the bind has connected, the first setCallback returns true and the second returns
        // false; idling the looper then completes the bind and the manager becomes ready.
        assertTrue(manager.setCallback(callback));
        assertFalse(manager.setCallback(callback));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isReady());
        manager.setTestCallback(callback);
        // Once connected, both callbacks reach the emulated manager, and nothing is left queued on
        // the main looper.
        assertEquals(Arrays.asList("setCallback true", "setTestCallback true"), emulated.calls);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Clearing only the callback keeps the bind; clearing the test callback as well unbinds
        // it, and the board's own manager gets no calls while emulation is on.
        manager.setCallback(null);
        assertTrue(manager.isReady());
        manager.setTestCallback(null);
        assertFalse(manager.isReady());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(board.calls.isEmpty());
    }
}
