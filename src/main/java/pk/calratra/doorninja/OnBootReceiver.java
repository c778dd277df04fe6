/*
 * Handles a broadcast by giving TimeManager's shared instance the receiver's context, then asking
 * it to update the elapsed time.
 */
package pk.calratra.doorninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TimeManager.getInstance().setContext(context);
        TimeManager.getInstance().updateElapsedTime();
    }
}
