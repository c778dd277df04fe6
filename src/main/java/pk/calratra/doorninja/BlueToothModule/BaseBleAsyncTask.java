/*
 * Runs Bluetooth LE work as an AsyncTask and keeps the UI pieces that show its progress. The task
 * holds weak references to an optional progress dialog, progress view and dialog-close listener,
 * plus strong references to a delegate and a context. Setters return the task so a caller can
 * chain them before execute. When the result is delivered, or the task is cancelled, the base
 * hides the progress view, while subclasses supply doInBackground.
 */
package pk.calratra.doorninja.BlueToothModule;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

import pk.calratra.sdk.OnDialogCloseListener;

public abstract class BaseBleAsyncTask<Params, Progress, Result, Delegate>
        extends AsyncTask<Params, Progress, Result> {
    /**
     * Weak references keep the task from holding the dialog, view and listener alive, so their
     * getters can return null once the objects are collected.
     */
    private WeakReference<Dialog> progressDialog;
    private WeakReference<View> progressView;
    private WeakReference<OnDialogCloseListener> onDialogCloseListener;
    /**
     * Unlike the UI objects, the delegate and context are held strongly until they are replaced.
     */
    private Delegate delegate;
    private Context context;
    /**
     * Cleared each time a new progress dialog or progress view is attached.
     */
    private boolean isDialogCanceled;

    @Nullable
    public Dialog getProgressDialog() {
        return progressDialog == null ? null : progressDialog.get();
    }

    @Nullable
    public View getProgressView() {
        return progressView == null ? null : progressView.get();
    }

    /**
     * Passing null drops the stored reference, and getProgressDialog then returns null.
     */
    public BaseBleAsyncTask setProgressDialog(@Nullable Dialog progressDialog) {
        this.progressDialog = progressDialog == null
                ? null
                : new WeakReference<>(progressDialog);
        this.isDialogCanceled = false;
        return this;
    }

    public BaseBleAsyncTask setProgressView(@Nullable View progressDialog) {
        this.progressView = progressDialog == null
                ? null
                : new WeakReference<>(progressDialog);
        this.isDialogCanceled = false;
        return this;
    }

    @Nullable
    public OnDialogCloseListener getOnDialogCloseListener() {
        return onDialogCloseListener == null
                ? null
                : onDialogCloseListener.get();
    }

    public BaseBleAsyncTask setOnDialogCloseListener(
            @Nullable OnDialogCloseListener onDialogCloseListener) {

        this.onDialogCloseListener = onDialogCloseListener == null
                ? null
                : new WeakReference<>(onDialogCloseListener);

        return this;
    }

    @Nullable
    public Delegate getDelegate() {
        return delegate;
    }

    public BaseBleAsyncTask setDelegate(@Nullable Delegate delegate) {
        this.delegate = delegate;
        return this;
    }

    @Nullable
    public Context getContext() {
        return context;
    }

    public BaseBleAsyncTask setContext(@Nullable Context context) {
        this.context = context;
        return this;
    }

    /**
     * Returns null instead of a string when no context has been set.
     */
    protected String getString(@StringRes int resId) {
        Context context = getContext();
        return context == null ? null : context.getString(resId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Hides the progress view after the result arrives; any progress dialog is left for subclasses
     * to dismiss.
     */
    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissProgressView(getProgressView());
        cancel(true);
    }

    /**
     * Stop the task if it is currently running.
     */
    public void stop() {
        // Only a RUNNING task is cancelled; a PENDING or FINISHED task is left as it is.
        if (getStatus() == Status.RUNNING) {
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissProgressView(getProgressView());
    }

    /**
     * Dismisses only when the dialog is showing and has an owner activity that is not finishing;
     * in any other case it only logs.
     */
    protected void dismissDialog(Dialog progressDialog) {
        if (progressDialog != null &&
                progressDialog.isShowing() &&
                progressDialog.getOwnerActivity() != null &&
                !progressDialog.getOwnerActivity().isFinishing()) {
            getProgressDialog().dismiss();
        } else {
            Log.d("NetStateCheck", "dialog is null");
        }
    }

    /**
     * Hides the view only when it is VISIBLE; INVISIBLE or GONE views are left unchanged.
     */
    protected void dismissProgressView(View progressDialog) {
        if (progressDialog != null &&
                progressDialog.getVisibility() == View.VISIBLE) {
            getProgressView().setVisibility(View.GONE);
        } else {
            Log.d("NetStateCheck", "dialog is null");
        }
    }
}
