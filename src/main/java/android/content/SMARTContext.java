/*
 * Each helper unwraps the SMARTUserHandle to its platform UserHandle and hands the intent to the
 * context unchanged. There are no checks or catches here, so any exception from the context
 * reaches the caller.
 */
package android.content;

import com.norletor.commonframework.SMARTUserHandle;

/**
 * Starts services and activities as a given user through the context's own ...AsUser calls.
 */
public final class SMARTContext {

    private SMARTContext() {
    }

    public static ComponentName startServiceAsUser(Context context, Intent intent, SMARTUserHandle user) {
        return context.startServiceAsUser(intent, user.getUserHandle());
    }

    public static void startActivityAsUser(Context context, Intent intent, SMARTUserHandle user) {
        context.startActivityAsUser(intent, user.getUserHandle());
    }
}
