/*
 * Base for AsyncTasks that carry an optional progress dialog or view, a close listener, a delegate
 * and a context, each set through a setter that returns the task so calls can be chained. The
 * dialog, view and listener are held through WeakReference, so their getters yield null after a
 * null setter call or once the object is collected. The delegate and context are held strongly.
 * When the task finishes or is cancelled, the stored progress view is hidden.
 */
package pk.calratra.sdk.asynTask;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import java.lang.ref.WeakReference;

import pk.calratra.sdk.OnDialogCloseListener;

public abstract class BaseAsyncTask<Params, Progress, Result, Delegate> extends AsyncTask<Params, Progress, Result> {

    private WeakReference<Dialog> progressDialog;
    private WeakReference<View> progressView;
    /**
     * Both progress setters reset this to false.
     */
    private boolean isDialogCanceled;
    private WeakReference<OnDialogCloseListener> onDialogCloseListener;
    private Delegate delegate;
    private Context context;

    @Nullable
    public Dialog getProgressDialog() {
        // Null when no dialog was set, and also when the dialog has been garbage-collected since
        // it was set.
        return progressDialog == null ? null : progressDialog.get();
    }
    @Nullable
    public View getProgressView() {
        return progressView == null ? null : progressView.get();
    }

    public BaseAsyncTask setProgressDialog(@Nullable Dialog dialog) {
        this.progressDialog = dialog == null ? null : new WeakReference<>(dialog);
        this.isDialogCanceled = false;
        return this;
    }
    public BaseAsyncTask setProgressView(@Nullable View view) {
        this.progressView = view == null ? null : new WeakReference<>(view);
        this.isDialogCanceled = false;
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

    protected String getString(@StringRes int resId) {
        Context context = getContext();
        // Without a context this returns null instead of looking up the resource.
        return context == null ? null : context.getString(resId);
    }

    /**
     * Only a running task is cancelled, with interruption; a pending or finished task is left
     * unchanged.
     */
    public void stop() {
        if (this.getStatus() == Status.RUNNING) {
            this.cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        dismissProgressView(getProgressView());

    }


    /**
     * The dialog is dismissed only while it is showing and its owner activity exists and is not
     * finishing; in every other case this only logs.
     */
    protected void dismissDialog(Dialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing()
                && progressDialog.getOwnerActivity() != null && !progressDialog.getOwnerActivity().isFinishing()) {
            // The dismiss goes to the dialog held by this task, which getProgressDialog returns,
            // not to the argument.
            getProgressDialog().dismiss();
        } else {
            Log.d("NetStateCheck", "dialog is null");
        }
    }
    protected void dismissProgressView(View view) {
        // Only a visible view is hidden; it is set to GONE, so it no longer takes up layout space.
        if (view != null && view.getVisibility()==View.VISIBLE) {
            getProgressView().setVisibility(View.GONE);

        } else {
            Log.d("NetStateCheck", "dialog is null");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }


    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        // The progress view is hidden on normal completion here and on cancellation in
        // onCancelled.
        dismissProgressView(getProgressView());

        this.cancel(true);

    }
}
