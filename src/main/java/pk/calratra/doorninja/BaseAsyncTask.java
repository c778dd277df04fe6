/*
 * Builds AsyncTasks that carry a context, a delegate, an optional progress dialog and an optional
 * close listener, set through chained setters before execute. The dialog and listener are held
 * through weak references; the context and delegate are held directly. onPreExecute hooks the
 * dialog so that closing or cancelling it cancels the task and notifies the close listener.
 * onPostExecute and onCancelled dismiss the dialog.
 */
package pk.calratra.doorninja;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

public abstract class BaseAsyncTask<Params, Progress, Result, Delegate> extends AsyncTask<Params, Progress, Result> {

    private Context context;
    private Delegate delegate;
    private WeakReference<Dialog> progressDialog;
    private WeakReference<OnDialogCloseListener> onDialogCloseListener;
    /**
     * Set once a dialog close has been handled, so the close listener hears at most once per
     * dialog; reset by setProgressDialog.
     */
    private boolean isDialogCanceled;

    @Nullable
    public Dialog getProgressDialog() {
        return progressDialog == null ? null : progressDialog.get();
    }

    public BaseAsyncTask setProgressDialog(@Nullable Dialog dialog) {
        progressDialog = dialog == null ? null : new WeakReference<>(dialog);
        isDialogCanceled = false;
        return this;
    }

    @Nullable
    public OnDialogCloseListener getOnDialogCloseListener() {
        return onDialogCloseListener == null ? null : onDialogCloseListener.get();
    }

    public BaseAsyncTask setOnDialogCloseListener(@Nullable OnDialogCloseListener onDialogCloseListener) {
        this.onDialogCloseListener = onDialogCloseListener == null ? null : new WeakReference<>(onDialogCloseListener);
        return this;
    }

    @Nullable
    public Delegate getDelegate() {
        return delegate;
    }

    public BaseAsyncTask setDelegate(@Nullable Delegate delegate) {
        this.delegate = delegate;
        return this;
    }

    @Nullable
    public Context getContext() {
        return context;
    }

    public BaseAsyncTask setContext(@Nullable Context context) {
        this.context = context;
        return this;
    }

    /**
     * Returns null when no context is set.
     */
    protected String getString(@StringRes int res) {
        Context context = getContext();
        return context == null ? null : context.getString(res);
    }

    /**
     * Cancels with interruption only while running; a pending or finished task is left as is.
     */
    public void stop() {
        if (getStatus() == Status.RUNNING)
            cancel(true);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissDialog(getProgressDialog());
    }

    /**
     * Dismisses only a showing dialog whose owner activity exists and is not finishing; in every
     * other case it only logs.
     */
    protected void dismissDialog(Dialog dialog) {
        if ( dialog != null &&
            dialog.isShowing() &&
            dialog.getOwnerActivity() != null &&
            !dialog.getOwnerActivity().isFinishing())
            getProgressDialog().dismiss();
        else
            Log.d("NetStateCheck", "dialog is null");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (getProgressDialog() != null) {
            // Handles both dismiss and cancel. Unless the task is already cancelled, it forwards
            // the close once to the user listener and then cancels the task. A dismissal made by
            // onPostExecute also reaches this listener.
            OnDialogCloseListener dialogCloseListener = new OnDialogCloseListener() {
                @Override
                public void onClose(DialogInterface dialog, int which) {
                    if (isCancelled()) return;
                    if (!isDialogCanceled && getOnDialogCloseListener() != null)
                        getOnDialogCloseListener().onClose(getProgressDialog(), which);

                    isDialogCanceled = true;
                    cancel(true);
                }
            };

            if (getProgressDialog() != null) {
                getProgressDialog().setOnDismissListener(dialogCloseListener);
                getProgressDialog().setOnCancelListener(dialogCloseListener);
            }
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissDialog(getProgressDialog());
    }
}
