/*
 * On each broadcast, sets a static flag and has TimeManager, given this context first, recompute
 * the server offset from elapsed real time.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class TimeChangeBroadcastReceiver extends WakefulBroadcastReceiver {
    public static boolean isTimeChanged;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        isTimeChanged = true;
        TimeManager.getInstance().setContext(context);
        TimeManager.getInstance().updateDeviceTime();

    }
}
