package com.norletor.commonframework;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ISMARTAMX0UpdateService;
import android.os.ISMARTAlarmListener;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;

/**
 * Client wrapper around the ISMARTAMX0UpdateService binder. Service calls made here catch
 * RemoteException, log it and return false, -1 or nothing, so callers cannot tell a failed call
 * from a negative answer. WakeLock calls instead rethrow as RuntimeException.
 */
public final class SMARTUpdateService {
	private static final String TAG = "SMARTUpdateService";

	private final Context mContext;
	private final ISMARTAMX0UpdateService mService;

	public static final int PARTIAL_WAKE_LOCK = 0x00000001;
	/**
	 * FULL uses every bit of ALARM_TYPE_MASK, so the low byte of wakelock flags can only be 0,
	 * PARTIAL (0x01) or FULL (0xFF).
	 */
	public static final int FULL_WAKE_LOCK = 0x000000FF;
	public static final int BLOCK_ALL_ALARMS_WAKE_LOCK = 0x00000800;
	public static final int MUTE_AUDIO_WAKE_LOCK = 0x00000200;
	public static final int BLOCK_UI_ALARMS_WAKE_LOCK = 0x00000100;
	public static final int BLOCK_HW_BUTTONS_WAKE_LOCK = 0x00000400;
	public static final int DISABLE_NFC_WAKE_LOCK = 0x00001000;
	/**
	 * This is the sign bit, the same bit as DO_NOT_UPDATE_ALARM.
	 */
	public static final int STD_ANDROID_WAKE_LOCK = 0x80000000;

	public static final int RTC_ALARM = 0x00000000;
	public static final int ELAPSED_REALTIME_ALARM = 0x00000001;
	public static final int INACTIVITY_ALARM = 0x00000002;
	public static final int WAKEUP_ALARM = 0x00000100;
	public static final int CANCEL_ON_SHUTDOWN_ALARM = 0x00000200;
	public static final int FROM_USER_ACTIVITY_ALARM = 0x00000400;
	public static final int USER_INTERACTION_ALARM = 0x00000800;

	public static final int NONE_RESPONSE_CODE = 0;
	public static final int WAKEUP_RESPONSE_CODE = 1;

	public static final int TOUCH_ACTIVITY = 1;
	public static final int KEY_PRESS_ACTIVITY = 2;
	public static final int TOOL_PEN_ACTIVITY = 4;
	public static final int CONTINUOUS_ACTIVITY = 16;
	public static final int PROXIMITY_ACTIVITY = 8;

	public static final int LOW_PRIORITY = -1000;
	public static final int DEFAULT_PRIORITY = 0;
	public static final int HIGH_PRIORITY = 1000;

	public static final int DO_NOT_UPDATE_ALARM = 0x80000000;
	public static final int ALARM_CALL_MASK = 0xF0000000;
	public static final int ALARM_TYPE_MASK = 0x000000FF;

	/**
	 * ~(0x000000FF | 0xF0000000) = 0x0FFFFF00: the bits between the type byte and the call nibble.
	 */
	public static final int ALARM_FLAG_MASK = ~(ALARM_TYPE_MASK | ALARM_CALL_MASK);

	/**
	 * Builds a readable name in a fixed order, joined by '|'. Example: 0x00000901 gives
	 * "PARTIAL|BLOCK_UI_ALARMS|BLOCK_ALL_ALARMS". Set bits without a name here are dropped once
	 * any named bit matches.
	 */
	public static String getWakelockName(int flags) {
		StringBuilder n = new StringBuilder();
		// A zero low byte adds no type name, so 0x00000400 gives just "BLOCK_HW_BUTTONS".
		if ((flags & ALARM_TYPE_MASK) != 0) {
			switch (flags & ALARM_TYPE_MASK) {
			case PARTIAL_WAKE_LOCK:
				n.append("PARTIAL");
				break;
			case FULL_WAKE_LOCK:
				n.append("FULL");
				break;
			default:
				// Any other low byte makes the whole value unknown, printed in full. Example:
				// 0x00000102 gives "UNKNOWN (0x00000102)".
				return String.format(Locale.US, "UNKNOWN (0x%08X)", flags);
			}
		}
		if ((flags & BLOCK_UI_ALARMS_WAKE_LOCK) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("BLOCK_UI_ALARMS");
		}
		if ((flags & MUTE_AUDIO_WAKE_LOCK) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("MUTE_AUDIO");
		}
		if ((flags & BLOCK_HW_BUTTONS_WAKE_LOCK) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("BLOCK_HW_BUTTONS");
		}
		if ((flags & BLOCK_ALL_ALARMS_WAKE_LOCK) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("BLOCK_ALL_ALARMS");
		}
		if ((flags & DISABLE_NFC_WAKE_LOCK) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("DISABLE_NFC");
		}
		if ((flags & STD_ANDROID_WAKE_LOCK) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("STD_ANDROID");
		}
		// Reached for 0, or when only unnamed bits are set.
		if (n.length() == 0) {
			return String.format(Locale.US, "UNKNOWN (0x%08X)", flags);
		}
		return n.toString();
	}

	/**
	 * RTC_ALARM is 0, so a zero low byte still yields a name: flags 0 give "RTC", and 0x00000101
	 * gives "ELAPSED_REALTIME|WAKEUP". Bits in ALARM_CALL_MASK and unnamed flag bits are ignored.
	 */
	public static String getAlarmName(int flags) {
		StringBuilder n = new StringBuilder();
		switch (flags & ALARM_TYPE_MASK) {
		case RTC_ALARM:
			n.append("RTC");
			break;
		case ELAPSED_REALTIME_ALARM:
			n.append("ELAPSED_REALTIME");
			break;
		case INACTIVITY_ALARM:
			n.append("INACTIVITY");
			break;
		default:
			return String.format(Locale.US, "UNKNOWN (0x%08X)", flags);
		}
		if ((flags & WAKEUP_ALARM) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("WAKEUP");
		}
		if ((flags & CANCEL_ON_SHUTDOWN_ALARM) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("CANCEL_ON_SHUTDOWN");
		}
		if ((flags & FROM_USER_ACTIVITY_ALARM) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("FROM_USER_ACTIVITY");
		}
		if ((flags & USER_INTERACTION_ALARM) != 0) {
			if (n.length() != 0) {
				n.append('|');
			}
			n.append("USER_INTERACTION");
		}
		return n.toString();
	}

	public SMARTUpdateService(Context context, ISMARTAMX0UpdateService service) {
		mContext = context;
		mService = service;
	}

	public boolean sendPendingUpdate() {
		try {
			return mService.sendPendingUpdate();
		} catch (RemoteException e) {
			Log.e(TAG, "Failed sendPendingUpdate: ", e);
		}
		return false;
	}

	public boolean sendPendingUserUpdate() {
		try {
			return mService.sendPendingUserUpdate();
		} catch (RemoteException e) {
			Log.e(TAG, "Failed sendPendingUserUpdate: ", e);
		}
		return false;
	}

	public boolean sendUpdateCompleted(boolean installed) {
		try {
			return mService.sendUpdateCompleted(installed);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed sendUpdateCompleted: ", e);
		}
		return false;
	}

	public boolean sendUpdateProceed(boolean force) {
		try {
			return mService.sendUpdateProceed(force);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed sendUpdateProceed: ", e);
		}
		return false;
	}

	public boolean sendBsqFirmwareUpdate(String filename) {
		try {
			return mService.sendBsqFirmwareUpdate(filename);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed sendBsqFirmwareUpdate: ", e);
		}
		return false;
	}

	public boolean isBootUpdatesCompleted() {
		try {
			return mService.isBootUpdatesCompleted();
		} catch (RemoteException e) {
			Log.e(TAG, "Failed isBootUpdatesCompleted: ", e);
		}
		return false;
	}

	/**
	 * The same mClientBinder is passed here and in sendBootUpdatesCompleted, so the service sees
	 * one token for this wrapper instance.
	 */
	public void setAutoSendBootUpdatesOnCrash(boolean sendBootUpdatesCompletedOnCrash) {
		try {
			mService.setAutoSendBootUpdatesOnCrash(mClientBinder, sendBootUpdatesCompletedOnCrash);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed setAutoSendBootUpdatesOnCrash: ", e);
		}
	}

	public void sendBootUpdatesCompleted() {
		try {
			mService.sendBootUpdatesCompleted(mClientBinder);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed sendBootUpdatesCompleted: ", e);
		}
	}

	public boolean isUpdatePowerState() {
		try {
			return mService.isUpdatePowerState();
		} catch (RemoteException e) {
			Log.e(TAG, "Failed isUpdatePowerState: ", e);
		}
		return false;
	}

	/**
	 * Creates a new wakelock for this context's package
	 * 
	 * @param flags Combination of BLOCK_*_WAKE_LOCK or <PARTIAL|FULL>_WAKE_LOCK
	 * @param tag A human readable tag to display when doing dump
	 * @return New wakelock object
	 */
	public WakeLock newWakeLock(int flags, String tag) {
		// Tags the lock with the package of the context given to the constructor.
		return new WakeLock(mService, flags, tag, mContext.getPackageName());
	}

	/**
	 * Creates a new wakelock
	 * 
	 * @param flags Combination of BLOCK_*_WAKE_LOCK or <PARTIAL|FULL>_WAKE_LOCK
	 * @param tag A human readable tag to display when doing dump
	 * @param packageName A package name to use, usually the name of the application
	 * @return New wakelock object
	 */
	public WakeLock newWakeLock(int flags, String tag, String packageName) {
		return new WakeLock(mService, flags, tag, packageName);
	}

	/**
	 * Checks if any wakelock with specified flags is being held
	 * 
	 * @param flags Combination of BLOCK_*_WAKE_LOCK or <PARTIAL|FULL>_WAKE_LOCK
	 * @return true if lock is being held
	 */
	public boolean isWakeLockHeld(int flags) {
		try {
			return mService.isWakeLockHeld(flags);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed isWakeLockHeld: ", e);
		}
		return false;
	}

	/**
	 * Sets an alarm to receive notifications if wakelock state changed.
	 * 
	 * @param flags Combination of BLOCK_*_WAKE_LOCK or <PARTIAL|FULL>_WAKE_LOCK
	 * @param listener Event listener
	 */
	public void setWakeLockChangeAlarm(int flags, AlarmListener listener) {
		try {
			mService.setWakeLockChangeAlarm(flags, listener.mListener);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set wake lock alarm: " + flags, e);
		}
	}

	/**
	 * Sets an alarm to receive notifications if any wakelock state changed.
	 * 
	 * @param listener Event listener
	 */
	public void setWakeLockChangeAlarm(AlarmListener listener) {
		// -1 has all 32 bits set, so every flag combination matches.
		setWakeLockChangeAlarm(-1, listener);
	}

	/**
	 * Cancels wakelock change alarm
	 * 
	 * @param listener Event listener
	 */
	public void cancelWakeLockChangeAlarm(AlarmListener listener) {
		try {
			mService.cancelWakeLockChangeAlarm(listener.mListener);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set wake lock alarm: ", e);
		}
	}

	/**
	 * Sets an alarm
	 * 
	 * @param mode Alarm mode: <RTC|ELAPSED_REALTIME>_ALARM
	 * @param triggerAtMs Trigger time in milliseconds
	 * @param tag Human readable alarm tag
	 * @param listener Event listener
	 */
	public void setAlarm(int mode, long triggerAtMs, String tag, AlarmListener listener) {
		try {
			// The alarm is keyed by the listener's binder stub. Cancel or reprioritize it with the
			// same AlarmListener instance. A null listener throws NullPointerException before any
			// call.
			mService.setAlarmListener(mode, triggerAtMs, listener.mListener, tag,
					mContext.getPackageName());
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set alarm: ", e);
		}
	}

	/**
	 * Sets an inactivity alarm
	 * 
	 * @param mode Alarm mode: <RTC|ELAPSED_REALTIME>_ALARM
	 * @param type Alarm listener activity type to include into inactivity logic.
	 * Any activity combination of <TOUCH|TOOL_PEN|KEY_PRESS|CONTINUOUS>_ACTIVITY
	 * @param inactivityTimeMs Inactivity time in milliseconds
	 * @param tag Human readable alarm tag
	 * @param listener Event listener
	 */
	public void setInactivityAlarm(int mode, int type, long inactivityTimeMs, String tag, AlarmListener listener) {
		try {
			mService.setInactivityAlarmListener(mode, type, inactivityTimeMs, listener.mListener, tag,
					mContext.getPackageName());
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set inactivity alarm: ", e);
		}
	}

	/**
	 * Change alarm priority
	 * 
	 * @param listener Event listener
	 * @param priority Priority value
	 */
	public void setAlarmPriority(AlarmListener listener, int priority) {
		try {
			mService.setAlarmListenerPriority(listener.mListener, priority);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set alarm priority: " + priority, e);
		}
	}

	/**
	 * Cancels alarm
	 * 
	 * @param listener Event listener
	 */
	public void cancelAlarm(AlarmListener listener) {
		try {
			mService.cancelAlarmListener(listener.mListener);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed cancel alarm: ", e);
		}
	}

	/**
	 * Sets an alarm
	 * 
	 * @param mode Alarm mode: <RTC|ELAPSED_REALTIME>_ALARM
	 * @param triggerAtMs Trigger time in milliseconds
	 * @param tag Human readable alarm tag
	 * @param intent Pending event to receive
	 */
	public void setAlarm(int mode, long triggerAtMs, String tag, SMARTPendingIntent intent) {
		try {
			mService.setAlarmOperation(mode, triggerAtMs, intent, tag, mContext.getPackageName());
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set alarm: ", e);
		}
	}

	/**
	 * Sets an inactivity alarm
	 * 
	 * @param mode Alarm mode: <RTC|ELAPSED_REALTIME>_ALARM
	 * @param type Alarm listener activity type to include into inactivity logic.
	 * Any activity combination of <TOUCH|TOOL_PEN|KEY_PRESS|CONTINUOUS>_ACTIVITY
	 * @param inactivityTimeMs Inactivity time in milliseconds
	 * @param tag Human readable alarm tag
	 * @param intent Pending event to receive
	 */
	public void setInactivityAlarm(int mode, int type, long inactivityTimeMs, String tag, SMARTPendingIntent intent) {
		try {
			mService.setInactivityAlarmOperation(mode, type, inactivityTimeMs, intent, tag, mContext.getPackageName());
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set inactivity alarm: ", e);
		}
	}

	/**
	 * Change alarm priority
	 * 
	 * @param intent Pending event to receive
	 * @param priority Priority value
	 */
	public void setAlarmPriority(SMARTPendingIntent intent, int priority) {
		try {
			mService.setAlarmOperationPriority(intent, priority);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed set alarm priority: " + priority, e);
		}
	}

	/**
	 * Cancels alarm
	 * 
	 * @param intent Pending event to cancel
	 */
	public void cancelAlarm(SMARTPendingIntent intent) {
		try {
			mService.cancelAlarmOperation(intent);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed cancel alarm: ", e);
		}
	}

	/**
	 * Returns alarm scheduled time
	 * 
	 * @param listener Pending event of the alarm
	 * @return Scheduled time in milliseconds, -1 if the service call fails
	 */
	public long getAlarmScheduledTime(SMARTPendingIntent listener) {
		try {
			return mService.getAlarmScheduledTime(listener);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed cancel alarm: ", e);
		}
		// -1 is returned only when the remote call fails.
		return -1;
	}

	/**
	 * Notifies the service before going to sleep
	 * 
	 * @param selfUpdateTimeMs Value passed on to the service
	 */
	public void onBeforeSleep(int selfUpdateTimeMs) {
		try {
			mService.onBeforeSleep(selfUpdateTimeMs);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed handle before sleep: ", e);
		}
	}

	/**
	 * Broadcasts user activity trigger indication
	 * 
	 * @param type Type of activity to broadcast
	 */
	public void triggerUserActivity(int type) {
		try {
			mService.triggerUserActivity(type);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed trigger user activity: ", e);
		}
	}

	/**
	 * Subscribes to user activity events.
	 * 
	 * @param type Type of subscribed activity: TOUCH|KEY_PRESS|TOOL_PEN|CONTINUOUS
	 * @param listener Event listener
	 */
	public void subscribeUserActivity(int type, AlarmListener listener) {
		try {
			mService.subscribeUserActivity(type, listener.mListener);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed subscribe user activity: " + type, e);
		}
	}

	/**
	 * Cancels user activity
	 * 
	 * @param listener Event listener
	 */
	public void unsubscribeUserActivity(AlarmListener listener) {
		try {
			mService.unsubscribeUserActivity(listener.mListener);
		} catch (RemoteException e) {
			Log.e(TAG, "Failed unsubscribe user activity: ", e);
		}
	}

	/**
	 * Returns null when the system service is not available, so callers must check the result.
	 */
	public static SMARTUpdateService create(Context context) {
		IBinder b = (IBinder) context.getSystemService("SMARTAMX0UpdateService");
		ISMARTAMX0UpdateService service = ISMARTAMX0UpdateService.Stub.asInterface(b);
		if (service != null) {
			return new SMARTUpdateService(context, service);
		}
		return null;
	}

	/**
	 * Reference-counted lock. Only the first acquire calls the service and only the matching last
	 * release frees it. mToken is both the monitor for all state and the identity the service
	 * tracks the lock by.
	 */
	public static final class WakeLock {
		@Override
		public String toString() {
			return "WakeLock{flags=" + getWakelockName(mFlags) + ", tag='" + mTag + "', packageName='" + mPackageName + "'}";
		}

		private Handler mHandler;
		private final IBinder mToken;
		private int mCount;
		private boolean mHeld;

		private final ISMARTAMX0UpdateService mService;
		private final int mFlags;
		private final String mTag;
		private final String mPackageName;

		private final Runnable mReleaseRunnable = new Runnable() {
			@Override public void run() {
				release();
			}
		};

		private WakeLock(ISMARTAMX0UpdateService service, int flags, String tag, String packageName) {
			mToken = new Binder();
			mService = service;
			mFlags = flags;
			mTag = tag;
			mPackageName = packageName;
		}

		@Override
		protected void finalize() {
			// Keeps a lock that is still held from outliving this object on the service side.
			synchronized (mToken) {
				if (mHeld) {
					Log.wtf(TAG, "WakeLock finalized while still held: " + mTag);
					try {
						mService.releaseWakeLock(mToken);
					} catch (RemoteException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}

		/**
		 * Sets the lock for activation
		 */
		public void acquire() {
			synchronized (mToken) {
				acquireLocked();
			}
		}

		/**
		 * Sets the lock for activation with specified timeout and handler to use
		 * 
		 * Handler is needed since after the timeout wakelock will be released from
		 * the specified handler thread only
		 * 
		 * @param handler Handler to use for wakelock release
		 * @param timeout Timeout to release wakelock
		 */
		public void acquire(Handler handler, long timeout) {
			// handler must not be null. Each call adds one count, and the timed release removes
			// one count.
			synchronized (mToken) {
				acquireLocked();
				if (mHandler != null && mHandler.hasCallbacks(mReleaseRunnable)) {
					// Only one timed release is pending at a time. The newest timeout replaces any
					// earlier one, and takes over the count that the earlier one would have removed.
					mHandler.removeCallbacks(mReleaseRunnable);
					mCount--;
				}
				mHandler = handler;
				handler.postDelayed(mReleaseRunnable, timeout);
			}
		}

		/**
		 * Releases a lock.
		 */
		public void release() {
			synchronized (mToken) {
				releaseLocked();
			}
		}

		/**
		 * Determines whether the lock is currently held or not.
		 * @return true if lock is being held
		 */
		public boolean isHeld() {
			synchronized (mToken) {
				return mHeld;
			}
		}

		/**
		 * Locks or unlocks specified wakelock into specified state.
		 * 
		 * @param held State to set
		 */
		public void setHeldState(boolean held) {
			synchronized (mToken) {
				if (mHeld != held) {
					if (held) {
						acquireLocked();
					} else {
						// Any nested acquisitions are discarded, so a later release() on them
						// throws the under-locked error.
						mCount = 1;	// force true unlock
						releaseLocked();
					}
				}
			}
		}

		private void acquireLocked() {
			// Post-increment compares the old value, so only the 0 to 1 step contacts the service.
			// mHeld is set only after that call succeeds.
			if (mCount++ == 0) {
				if (mHandler != null) {
					mHandler.removeCallbacks(mReleaseRunnable);
				}
				try {
					mService.acquireWakeLock(mToken, mFlags, mTag, mPackageName);
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
				mHeld = true;
			}
		}

		private void releaseLocked() {
			if (--mCount == 0) {
				// Drops a pending timed release so it cannot later release a fresh acquisition.
				if (mHandler != null) {
					mHandler.removeCallbacks(mReleaseRunnable);
				}
				if (mHeld) {
					try {
						mService.releaseWakeLock(mToken);
					} catch (RemoteException e) {
						throw new RuntimeException(e);
					}
					mHeld = false;
				}
			}
			// Releasing more times than acquired ends here.
			if (mCount < 0) {
				throw new RuntimeException("WakeLock under-locked " + mTag);
			}
		}
	}

	/**
	 * Callback base for alarms, wakelock changes and user activity. The service sees mListener,
	 * not this object. onAlarm() runs on the given handler's thread, or directly on the binder
	 * thread when no handler was given.
	 */
	public abstract static class AlarmListener {
		private final ISMARTAlarmListener.Stub mListener = new ISMARTAlarmListener.Stub() {
			@Override
			public final void onAlarm() {
				if (mHandler != null) {
					mHandler.post(mAlarmRunnable);
				} else {
					mAlarmRunnable.run();
				}
			}
		};

		private final Handler mHandler;
		private final Runnable mAlarmRunnable = new Runnable() {
			@Override public void run() {
				onAlarm();
			}
		};

		public AlarmListener() {
			mHandler = null;
		}

		public AlarmListener(Handler handler) {
			mHandler = handler;
		}

		public abstract void onAlarm();
	}

	/**
	 * Initialized per instance regardless of its position in the class.
	 */
	private final Binder mClientBinder = new Binder();
}
