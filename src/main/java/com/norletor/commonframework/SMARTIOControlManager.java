/*
 * Looks up the IO-control binder by its system-service name once, at construction, and wraps it in
 * the interface proxy; each method then forwards one remote call. Input ids come back through
 * VideoInput.valueOf, so callers can compare inputs with ==. A listener is registered by its inner
 * binder stub, so the same EventListener object must be passed to unregisterListener to remove it.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTIOControlBSqService;
import android.os.ISMARTIOControlEventListener;
import android.os.RemoteException;
import android.util.Log;

/**
 * Client wrapper around the board's IO-control service: its video inputs and their selection
 * events. Failed service calls are logged and give null or nothing.
 */
public final class SMARTIOControlManager {
    private static final String TAG = "SMARTIOControlManager";

    private final ISMARTIOControlBSqService mService;

    public SMARTIOControlManager(Context context) {
        mService = ISMARTIOControlBSqService.Stub.asInterface(
                (IBinder) context.getSystemService("SMARTIOControlBSqService"));
    }

    public VideoInput getIqVideoInput() {
        try {
            // The raw int id is interned by VideoInput.valueOf, so the same id always gives the
            // same object.
            return VideoInput.valueOf(mService.getIqVideoInput());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed getIqVideoInput: ", e);
        }
        return null;
    }

    public VideoInput getCurrentVideoInput() {
        try {
            return VideoInput.valueOf(mService.getCurrentVideoInput());
        } catch (RemoteException e) {
            Log.e(TAG, "Failed getCurrentVideoInput: ", e);
        }
        return null;
    }

    public void registerListener(EventListener listener) {
        try {
            mService.registerEventListener(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed registerListener: ", e);
        }
    }

    public void unregisterListener(EventListener listener) {
        try {
            mService.unregisterEventListener(listener.mListener);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed unregisterListener: ", e);
        }
    }

    /**
     * Callback base for IO-control events. onVideoInputSelected() runs on the given handler's
     * thread.
     */
    public abstract static class EventListener {
        private final Handler mHandler;

        /**
         * There is one stub per listener object, and the service holds this stub rather than the
         * EventListener. The service calls the stub on a binder thread.
         */
        private final ISMARTIOControlEventListener.Stub mListener = new ISMARTIOControlEventListener.Stub() {
            @Override
            public void onVideoInputSelected(int inputId) {
                // Posting moves the work from the binder thread to mHandler's looper. The id is
                // turned into a VideoInput before the post, so the subclass receives the interned
                // object.
                mHandler.post(() -> EventListener.this.onVideoInputSelected(VideoInput.valueOf(inputId)));
            }
        };

        public EventListener(Handler handler) {
            mHandler = handler;
        }

        public abstract void onVideoInputSelected(VideoInput videoInput);
    }
}
