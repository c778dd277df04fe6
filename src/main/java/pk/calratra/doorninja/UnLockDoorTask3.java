/*
 * Handles progress the same way as UnLockDoorTask2, showing a toast and notifying the delegate on
 * a LOCK_STATE update. It also holds a broadcast receiver that counts down a latch on Wi-Fi
 * supplicant state changes.
 */
package pk.calratra.doorninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;

public class UnLockDoorTask3 extends BaseAsyncTask<Void, String, Void, UnLockDoorTask3.IDoorKeyStateChanged> {

    private static final int COUNT = 1;
    private static final String MSG = "msg";
    private static final String LOCK_STATE = "lock_state";
    private DoorKey doorKey;

    public UnLockDoorTask3(Context context, DoorKey doorKey) {
        setContext(context);
        this.doorKey = doorKey;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    private void removeAddedWifi(String ssid) {
        getContext();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Context context = getContext();
        if (context != null && values[1] != null) {
            Toast.makeText(context, values[1], Toast.LENGTH_LONG).show();
        }
        // values[0] must not be null. Only the LOCK_STATE kind reaches the delegate, while any
        // non-null values[1] is shown as a toast.
        if (values[0].equals(LOCK_STATE)) {
            IDoorKeyStateChanged keyStateChanged = getDelegate();
            if (keyStateChanged != null) {
                keyStateChanged.onStateChanged();
            }
        }
    }

    /**
     * Releases cdConnectWifi as supplicant state broadcasts arrive. cdConnectWifi must be set
     * before the first broadcast, or countDown throws.
     */
    private static class NetworkStateListener extends BroadcastReceiver {

        DoorKey doorKey;
        CountDownLatch cdConnectWifi;
        private boolean isFirstConnected;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                // Only SUPPLICANT_STATE_CHANGED_ACTION is handled; the new state is taken from
                // EXTRA_NEW_STATE and logged by name.
                SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                Log.i("NetStateCheck", supl_state.name());
                if (!isFirstConnected) {
                    // the first state change releases the latch right away
                    isFirstConnected = true;
                    cdConnectWifi.countDown();
                } else {
                    switch (supl_state) {
                        case COMPLETED:
                            cdConnectWifi.countDown();
                            break;
                    }
                }
            }
        }
    }
    public interface IDoorKeyStateChanged {
        void onStateChanged();
    }
}
