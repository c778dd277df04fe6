/*
 * An async task for a door key whose background step does nothing. Its only work is in
 * onProgressUpdate, which shows a toast and tells the delegate when the update is a lock-state
 * change.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.widget.Toast;

public class UnLockDoorTask2 extends BaseAsyncTask<Void, String, Void, UnLockDoorTask2.IDoorKeyStateChanged> {

    private static final int COUNT = 1;
    private static final String MSG = "msg";
    private static final String LOCK_STATE = "lock_state";
    private DoorKey doorKey;

    public UnLockDoorTask2(Context context, DoorKey doorKey) {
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

    /**
     * values must hold at least two entries. values[0] is compared with LOCK_STATE, and values[1]
     * is the toast text, which is skipped when null.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Context context = getContext();
        if (context != null && values[1] != null) {
            Toast.makeText(context, values[1], Toast.LENGTH_LONG).show();
        }
        if (values[0].equals(LOCK_STATE)) {
            IDoorKeyStateChanged keyStateChanged = getDelegate();
             if (keyStateChanged != null) {
                 keyStateChanged.onStateChanged();
             }
        }
    }

    public interface IDoorKeyStateChanged {
        void onStateChanged();
    }
}
