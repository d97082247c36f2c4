/*
 * Forwards NFC/RFID tag operations to an INfcRfidManager kept in an atomic reference. The manager
 * comes from the named system IO control service at construction or, on userdebug builds with the
 * persisted emulation property, from a bound emulation service. Every operation skips silently
 * while no manager is held and only logs remote failures. In emulation mode, setting either
 * callback binds the service and clearing both unbinds it. On connect the stored callbacks are
 * sent again to the new manager, and on disconnect a handler retries the bind every
 * RECONNECT_DELAY_MS.
 */
package com.norletor.commonframework.nfc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTIOControlBSqService;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.Log;

import com.norletor.commonframework.nfc.api.INfcRfidCallback;
import com.norletor.commonframework.nfc.api.INfcRfidManager;
import com.norletor.commonframework.nfc.api.NfcTagId;
import com.norletor.commonframework.nfc.api.NfcTagInfo;

import java.util.concurrent.atomic.AtomicReference;

public final class SMARTNfcRfidManager {
	private static final String TAG = "SMARTNfcRfidManager";

	/**
	 * True only when Build.TYPE is "userdebug"; it gates both the debug logging and whether
	 * emulation can be enabled at all.
	 */
	private static final boolean DEBUG = "userdebug".equals(Build.TYPE);

	/**
	 * Null until the system service lookup succeeds or the emulation service connects, and null
	 * again after a disconnect or unbind; each public operation reads it once and does nothing
	 * while it is null.
	 */
	private final AtomicReference<INfcRfidManager> mRfidManager = 
			new AtomicReference<INfcRfidManager>(null);
	
    /**
     * Both callback references are written only in emulation mode, where they are kept so they can
     * be sent again to whichever manager connects next.
     */
    private final AtomicReference<INfcRfidCallback> mCallback = 
    		new AtomicReference<INfcRfidCallback>(null);
    
    private final AtomicReference<INfcRfidCallback> mTestCallback = 
    		new AtomicReference<INfcRfidCallback>(null);

    private final Context mContext;

    // On debug builds the manager can be served by a bound USB emulation service instead of the system service
    private final boolean mUsbEmulationEnabled =
            DEBUG && SystemProperties.getBoolean("persist.smart.nfc.usb_emulation", false);

    /**
     * In emulation mode no manager is fetched here, so isReady() stays false until a callback
     * triggers a bind and the connection arrives.
     */
    public SMARTNfcRfidManager(Context context) {
        mContext = context;
		if (!mUsbEmulationEnabled) {
            initSystemService();
        }
    }

    public boolean isReady() {
		return (mRfidManager.get() != null);
	}

	/**
	 * In emulation mode, returns false when setting while a callback is already stored or clearing
	 * when none is stored; otherwise it updates the binding, then forwards the callback.
	 */
	public boolean setCallback(INfcRfidCallback callback) {
        if (DEBUG) Log.e(TAG, "setCallback: " + callback);

        if (mUsbEmulationEnabled) {
            final INfcRfidCallback oldCallback = mCallback.getAndSet(callback);
            if (oldCallback != null && callback != null) {
                Log.e(TAG, "setCallback: the callback already set");
                return false;
            } else if (oldCallback == null && callback == null) {
                Log.e(TAG, "setCallback: the callback already unset");
                return false;
            }

            // Binding depends on both callbacks: a non-null callback with a null test callback
            // still binds, and only two nulls unbind.
            updateUsbEmulationSvcBinding(callback, mTestCallback.get());
        }

        // If the service is not connected yet this returns true, and onServiceConnected delivers
        // the stored callback later.
        return setCallbackInternal(callback);
    }

	/**
	 * Errors reach the caller only as log lines; there is no return value or rethrow, and calls
	 * made before the manager is available are dropped.
	 */
	public void write(NfcTagId tagId, NfcTagInfo tagInfo, int flags) {
		INfcRfidManager rfidManager = mRfidManager.get();
		if(rfidManager != null){
			try{
				rfidManager.write(tagId, tagInfo, flags);
			}  catch(RemoteException e){
				Log.e(TAG, "Failed to write", e);
			}
		}
	}

	public void erase(NfcTagId tagId, int flags) {
		INfcRfidManager rfidManager = mRfidManager.get();
		if(rfidManager != null){
			try{
				rfidManager.erase(tagId, flags);
			} catch(RemoteException e){
				Log.e(TAG, "Failed to erase", e);
			}
		}
	}

	public void updateCounter(NfcTagId tagId, ParcelUuid asetId, int counterVal){
		INfcRfidManager rfidManager = mRfidManager.get();
		if(rfidManager != null){
			try{
				rfidManager.updateCounter(tagId, asetId, counterVal);
			} catch(RemoteException e){
				Log.e(TAG, "Failed to erase", e);
			}
		}		
	}

	/**
	 * Like the other operations, this is a no-op when no manager is held.
	 */
	public void cancelPendingOperations() {
		INfcRfidManager rfidManager = mRfidManager.get();
		if(rfidManager != null){
			try{
				rfidManager.cancelPendingOperations();
			} catch(RemoteException e){
				Log.e(TAG, "Failed to cancel pending operations", e);
			}
		}
	}

	private void initSystemService() {
        if (DEBUG) Log.d(TAG, "initSystemService");

        // Generated Stub.asInterface returns null for a null binder, which covers a missing system
        // service.
        final ISMARTIOControlBSqService ioControl = ISMARTIOControlBSqService.Stub.asInterface(
                (IBinder) mContext.getSystemService("SMARTIOControlBSqService"));
        if (ioControl == null) {
            Log.e(TAG, "initSystemService: service is null");
            return;
        }

        INfcRfidManager rfidManager = null;
        try {
            rfidManager = ioControl.getNfcRfidManager();
        } catch (RemoteException e) {
            Log.e(TAG, "initSystemService: get rfid manager exception", e);
        }
        if (rfidManager == null) Log.e(TAG, "initSystemService: rfid manager is null");
        // Null is stored as well, so isReady() reports the failure; this path never retries.
        mRfidManager.set(rfidManager);
    }

	private static final int RECONNECT_DELAY_MS = 20000;

	/**
	 * The no-argument Handler uses the constructing thread's Looper, so reconnect attempts run on
	 * that thread and the constructor needs a thread that has one.
	 */
	private final Handler mReconnectHandler = new Handler();

	private final Runnable reconnectRunnable = new Runnable() {
	    @Override
		public void run() {
			if (DEBUG) Log.d(TAG, "reconnecting to service");
			// A true result only means bindService accepted the request; the retry loop then
			// stops, and onServiceConnected supplies the manager.
			if (bindToUsbEmulationSvc()) return;
			scheduleReconnect();
        }
    };

	private void scheduleReconnect() {
		if (DEBUG) Log.d(TAG, "reconnect to NFC emulation service in " + RECONNECT_DELAY_MS + "ms");
		// Removing before posting keeps at most one pending retry, however many times a reconnect
		// is scheduled.
		mReconnectHandler.removeCallbacks(reconnectRunnable);
		mReconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
	}

	/** Set from a bind request until the unbind, also while the service is not connected. */
	private volatile boolean mBindRequested = false;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mReconnectHandler.removeCallbacks(reconnectRunnable);
			mRfidManager.set(INfcRfidManager.Stub.asInterface(binder));

            // A newly connected binder has no callbacks registered, so the stored ones are sent to
            // it.
            final INfcRfidCallback callback = mCallback.get();
            if (callback != null) setCallbackInternal(callback);

            final INfcRfidCallback testCallback = mTestCallback.get();
            if (testCallback != null) setTestCallbackInternal(testCallback);

            if (DEBUG) Log.d(TAG, "NFC USB emulation service: onServiceConnected()");
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the manager makes the retry's bindToUsbEmulationSvc() attempt a new bind
			// instead of returning early.
			mRfidManager.set(null);
			if (DEBUG) Log.d(TAG, "NFC USB emulation service: onServiceDisconnected()");
			scheduleReconnect();
		}
    };

	/**
	 * Returns true without binding when a manager is already set. Returns false when
	 * bindService refuses or throws; callers then schedule a retry.
	 */
	private boolean bindToUsbEmulationSvc() {
        if (mRfidManager.get() != null) {
            if (DEBUG) Log.d(TAG, "bindToUsbEmulationSvc: service already bound");
            return true;
        }
		try {
			if (DEBUG) Log.d(TAG, "bindToUsbEmulationSvc: binding to NFC USB emulation service");
			final Intent intent = new Intent();
			intent.setComponent(new ComponentName(
			        NFC_SERVICE_PKG, NFC_SERVICE_PKG + NFC_SERVICE_CLASS));
			mBindRequested = true;
			return mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.e(TAG, "bindToUsbEmulationSvc: failed to bind to nfc service", e);
			return false;
		}
    }

	private boolean unbindFromUsbEmulationSvc() {
		// The pending retry is cancelled first so that it cannot rebind after the callbacks are
		// cleared.
		mReconnectHandler.removeCallbacks(reconnectRunnable);
		if (!mBindRequested) return false;
		try {
			mBindRequested = false;
			mContext.unbindService(mServiceConnection);
			// onServiceDisconnected() is not delivered for an explicit unbind
			mRfidManager.set(null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the service's own answer when connected; with no manager or on a RemoteException it
	 * returns true, so callers see false only when the service rejects the callback.
	 */
	private boolean setCallbackInternal(final INfcRfidCallback callback) {
		final INfcRfidManager rfidManager = mRfidManager.get();
		if (rfidManager != null) {
			try {
				return rfidManager.setCallback(callback);
			} catch(RemoteException e){
				Log.e(TAG, "Failed to set internal callback", e);
				return true;
			}
		} else {
            return true;
        }
	}

    private void setTestCallbackInternal(final INfcRfidCallback callback) {
        final INfcRfidManager rfidManager = mRfidManager.get();
		if (rfidManager != null) {
			try {
				rfidManager.setTestCallback(callback);
			} catch(RemoteException e){
				Log.e(TAG, "Failed to set internal test callback", e);
			}
		}
    }

    private void updateUsbEmulationSvcBinding(
            INfcRfidCallback callback, INfcRfidCallback testCallback) {
        if (callback == null && testCallback == null) {
            unbindFromUsbEmulationSvc();
        } else {
            // A refused or throwing bind falls back to the timed retry loop.
            if (!bindToUsbEmulationSvc()) scheduleReconnect();
        }
    }
	
	/**
	 * Same duplicate set or clear checks as setCallback, but failures are only logged; the binding
	 * decision uses the current main callback with the new test callback.
	 */
	public void setTestCallback(INfcRfidCallback callback) {
		if (DEBUG) Log.e(TAG, "setTestCallback: " + callback);

        if (mUsbEmulationEnabled) {
            final INfcRfidCallback oldTestCallback = mTestCallback.getAndSet(callback);
            if (oldTestCallback != null && callback != null) {
                Log.e(TAG, "setTestCallback: the callback already set");
                return;
            } else if (oldTestCallback == null && callback == null) {
                Log.e(TAG, "setTestCallback: the callback already unset");
                return;
            }

            updateUsbEmulationSvcBinding(mCallback.get(), callback);
        }

        setTestCallbackInternal(callback);
    }

	/**
	 * Forwards the read-disable flag to the current manager; it is not stored, so it is not sent
	 * again after a reconnect.
	 */
	public void setDisableTagRead(boolean disabled){
		INfcRfidManager rfidManager = mRfidManager.get();
		if(rfidManager != null){
			try{
				rfidManager.setDisableTagRead(disabled);
			} catch(RemoteException e){
				Log.e(TAG, "Failed to set disabled callback", e);
			}
		}
	}


    /**
     * The component class name is the package plus NFC_SERVICE_CLASS, giving
     * "com.norletor.nfc.serviceapi.NfcServiceApiService".
     */
    private static final String NFC_SERVICE_PKG = "com.norletor.nfc.serviceapi";
    private static final String NFC_SERVICE_CLASS = ".NfcServiceApiService";
}
