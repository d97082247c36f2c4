/*
 * Counts deliveries; two receivers in turn leave the log as "1,1".
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Board stand-in (run-time): another app's receiver of the cleanup broadcast. It appends its result
 * ("1" done) to the ordered broadcast's RESULT_LOG_EXTRAS_KEY.
 */
public final class OtherAppReceiver extends BroadcastReceiver {

    public int received;

    @Override public void onReceive(Context context, Intent intent) {
        received++;
        Bundle extras = getResultExtras(true);
        String log = extras.getString("RESULT_LOG_EXTRAS_KEY");
        extras.putString("RESULT_LOG_EXTRAS_KEY", (log == null) ? "1" : log + ",1");
    }
}
