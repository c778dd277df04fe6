/*
 * Merges a dialog's cancel and dismiss events into one onClose call tagged CANCEL or DISMISS. A
 * cancelled Android dialog is also dismissed. The flag set in onCancel makes the dismiss that
 * follows return early and clear the flag, so each close is reported only once.
 */
package pk.calratra.sdk;

import android.content.DialogInterface;
import android.util.Log;

public abstract class OnDialogCloseListener implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener
{
    public static final int DISMISS = 1;
    public static final int CANCEL = 2;

    private static final String TAG = OnDialogCloseListener.class.getSimpleName();

    private boolean isDialogCanceled;

    @Override
    public void onCancel(DialogInterface dialog)
    {
        Log.d(TAG, "onCancel");
        isDialogCanceled = true;
        onClose(dialog, CANCEL);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (isDialogCanceled)
        {
            isDialogCanceled = false;
            return;
        }

        Log.d(TAG, "onDismiss");
        onClose(dialog, DISMISS);
    }

    public abstract void onClose(DialogInterface dialog, int dismissOrCancel);
}
