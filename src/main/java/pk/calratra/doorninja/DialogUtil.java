package pk.calratra.doorninja;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import retrofit2.Call;

/**
 * The progress dialog shown while a backend call runs.
 */
public class DialogUtil {

    private DialogUtil() {
    }

    /**
     * Owned by the activity, so CallbackDialog and the tasks can dismiss it safely.
     */
    public static Dialog showProgressDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.show();
        return dialog;
    }

    /**
     * Backing out of the dialog cancels the call.
     */
    public static void attachCallWithDialog(final Call<?> call, Dialog dialog) {
        dialog.setOnCancelListener(d -> call.cancel());
    }
}
