package pk.calratra.doorninja;

import android.app.Dialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Dismisses the dialog on both response and failure; subclasses must call super to keep this.
 */
public abstract class CallbackDialog<T> implements Callback<T> {

    private Dialog dialog;

    public CallbackDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        dismissDialog();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        dismissDialog();
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {

            // A paused owner gets the dialog queued to dismiss on its next onResume. A dialog with
            // no BaseActivity owner is dismissed at once.
            if (dialog.getOwnerActivity() != null && dialog.getOwnerActivity() instanceof BaseActivity) {
                final BaseActivity activity = (BaseActivity) dialog.getOwnerActivity();

                if (activity.isActivityRunning())
                    dialog.dismiss();
                else
                    activity.addDialogToDismiss(dialog);
            } else {
                dialog.dismiss();
            }

            // Dropped so later calls do nothing.
            dialog = null;
        }
    }
}
