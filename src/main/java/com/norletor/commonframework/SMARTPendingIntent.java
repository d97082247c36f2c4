/*
 * Captures a request code, a copy of an intent and a user at creation; send later starts that
 * intent's service as the user through SMARTContext. Equality ignores the intent's extras, because
 * filterEquals compares only the intent's filter fields.
 */
package com.norletor.commonframework;

import android.content.Context;
import android.content.Intent;
import android.content.SMARTContext;

import java.util.Objects;

/**
 * An operation handed to the board's update service for an alarm. Two instances match, as
 * PendingIntents do, when their request codes, users and intents (by filterEquals) are the same.
 */
public final class SMARTPendingIntent {

    private final int mRequestCode;
    private final Intent mIntent;
    private final SMARTUserHandle mUser;

    private SMARTPendingIntent(int requestCode, Intent intent, SMARTUserHandle user) {
        mRequestCode = requestCode;
        // Copies the intent so that later changes made by the caller do not alter the stored
        // operation.
        mIntent = new Intent(intent);
        mUser = user;
    }

    /**
     * An operation that starts the intent's service as the given user when it is sent.
     */
    public static SMARTPendingIntent getServiceAsUser(int requestCode, Intent intent, SMARTUserHandle user) {
        return new SMARTPendingIntent(requestCode, intent, user);
    }

    /**
     * Performs the operation; the update service calls this when the alarm fires.
     */
    public void send(Context context) {
        // A fresh copy goes out on each send, so nothing done to the sent intent reaches the
        // stored one.
        SMARTContext.startServiceAsUser(context, new Intent(mIntent), mUser);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SMARTPendingIntent)) {
            return false;
        }
        SMARTPendingIntent that = (SMARTPendingIntent) other;
        // Users compare by identity. This works because SMARTUserHandle has a private constructor
        // and only its two constants.
        return mRequestCode == that.mRequestCode && mUser == that.mUser && mIntent.filterEquals(that.mIntent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mRequestCode, mUser, mIntent.filterHashCode());
    }
}
