/*
 * Merges a dialog's cancel and dismiss events into one onClose call, marked CANCEL or DISMISS. A
 * cancelled dialog is also dismissed, so onCancel sets a flag that makes the following onDismiss
 * reset it and return, and a cancel is reported once. The object must be registered as both
 * listeners for this to work.
 */
package pk.calratra.doorninja;

import android.content.DialogInterface;
import android.util.Log;

public abstract class OnDialogCloseListener implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

    public static final int DISMISS = 1;
    public static final int CANCEL = 2;

    private static final String TAG = OnDialogCloseListener.class.getSimpleName();

    private boolean isDialogCanceled;

    public abstract void onClose(DialogInterface dialog, int which);

    @Override
    public void onCancel(DialogInterface dialog) {

        Log.d(TAG, "onCancel");

        isDialogCanceled = true;

        onClose(dialog, CANCEL);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (isDialogCanceled) {
            isDialogCanceled = false;
            return;
        }

        Log.d(TAG, "onDismiss");

        onClose(dialog, DISMISS);
    }
}
