/*
 * Layers shared behaviour over AppCompatActivity: a touch-blocking overlay, title and up-button
 * handling, error-view switching, push-notification intent access, and fragment operations that
 * work while paused. Subclasses call init(), which runs the empty hooks initialize, setAdapters,
 * addEvent, populate and handlePushNotificationPre in that order. Fragment replaces, back-stack
 * pops and dialog dismissals requested while paused are stored and replayed in onResume. The
 * activityRunning flag, set in onResume and cleared in onPause, decides whether to act now or
 * defer. onResume also restarts the task at SplashActivity when
 * TimeChangeBroadcastReceiver.isTimeChanged is set.
 */
package pk.calratra.doorninja;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * Holds the error panel views and the current error type. NO_ERROR means the content is shown.
     * NO_NETWORK_ERROR fills the panel with the connect-to-server image, message and retry text.
     * Any other value shows the panel as it stands.
     */
    public static class ErrorViewHolder {

        public static final int NO_ERROR = 0;
        public static final int NO_NETWORK_ERROR = -1;

        public View parentView;
        public ViewGroup vg;
        public ImageView iv;
        public TextView tvHeading;
        public TextView tvMessage;
        public Button btn;
        public int type;

        /**
         * Leaves every view field null; getErrorInstance fills them by looking the ids up in the
         * activity layout.
         */
        ErrorViewHolder() {
            this(null);
        }

        /**
         * Looks the error views up inside the given view and starts with the panel hidden. A null
         * view returns early and leaves every field null. Otherwise the view must contain vgError,
         * because its visibility is set without a null check.
         */
        ErrorViewHolder(View view) {
            if (view == null) return;
            vg = view.findViewById(R.id.vgError);
            iv = view.findViewById(R.id.ivError);
            tvHeading = view.findViewById(R.id.tvErrorHeading);
            tvMessage = view.findViewById(R.id.tvErrorMessage);
            btn = view.findViewById(R.id.btnError);
            vg.setVisibility(View.GONE);
        }

        public void showNetworkError() {
            type = NO_NETWORK_ERROR;
            iv.setImageResource(R.drawable.ic_err_connect_to_server);
            // The network error shows no heading, only the message and the retry button.
            tvHeading.setVisibility(View.GONE);
            tvMessage.setText(R.string.unable_to_connect_server);
            btn.setText(R.string.retry);
            showError();
        }

        public void showError() {
            vg.setVisibility(View.VISIBLE);
        }

        public void hideError() {
            vg.setVisibility(View.GONE);
        }
    }

    /**
     * Pending fragment replace, stored by fragmentReplace while the activity is not running and
     * applied then cleared in onResume.
     */
    private String fragmentReplaceTag;
    private Fragment fragmentReplace;

    private int fragmentReplaceContainer;

    private ErrorViewHolder errorInstance;
    private FrameLayout frameLayout;
    private Intent pnIntent;
    /**
     * Wrapper around the window content, created on the first setInteractable call; the blocking
     * overlay is added to it.
     */
    private ViewGroup vgRootView;
    /**
     * Pops requested by popBackStackSupport while paused, replayed in onResume.
     */
    private int popBackStackSupportCount;
    /**
     * Dialogs queued by addDialogToDismiss; on the next onResume the showing ones are dismissed
     * and the list is emptied.
     */
    private List<Dialog> dialogs = new ArrayList<>();
    /**
     * Read by fragmentReplace, popBackStackSupport and CallbackDialog to choose between acting now
     * and deferring to onResume.
     */
    private volatile boolean activityRunning;

    /**
     * Blocks or allows touches on the whole window with a clickable full-size overlay above the
     * content. Passing false adds the overlay once and later only shows it again. Passing true
     * hides it with INVISIBLE and keeps it for reuse. A true call before any false only wraps the
     * content.
     */
    public void setInteractable(boolean interactable) {
        if (vgRootView == null) vgRootView = setContentViewWithWrapper();
        if (interactable) {
            if (frameLayout != null) frameLayout.setVisibility(View.INVISIBLE);
        } else {
            if (frameLayout == null) {
                frameLayout = new FrameLayout(getActivity());
                // Being clickable makes the overlay consume touches, so views under it receive
                // none.
                frameLayout.setClickable(true);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                frameLayout.setLayoutParams(params);
                vgRootView.addView(frameLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else
                frameLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the decor view's first child into a new full-size FrameLayout that takes its place.
     * Views added to the returned wrapper therefore draw over the whole content.
     */
    private ViewGroup setContentViewWithWrapper() {
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();

        ViewGroup content = (ViewGroup) decor.getChildAt(0);
        // The child must leave the decor before it is added to wrapper. A view with a parent
        // makes addView throw IllegalStateException.
        decor.removeViewAt(0);

        FrameLayout wrapper = new FrameLayout(this);
        decor.addView(wrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Reuses the child's own layout params so its sizing is unchanged inside the wrapper.
        wrapper.addView(content, content.getLayoutParams());

        return wrapper;
    }

    @Override
    protected void onNewIntent(final Intent pnIntent) {
        super.onNewIntent(pnIntent);
        // Kept so getPnIntent and the push-notification helpers read the newest intent instead of
        // the launching one.
        this.pnIntent = pnIntent;
        handlePushNotificationPre();
    }

    /**
     * Returns the intent from the latest onNewIntent, or the launching intent when none has
     * arrived.
     */
    protected Intent getPnIntent() {
        return pnIntent == null
                ? getIntent()
                : pnIntent;
    }

    /**
     * Sets the window title and, when one exists, the support action bar title.
     */
    public void setTitle(final String title) {
        super.setTitle(title);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);
    }

    @Override
    public void setTitle(final int titleId) {
        super.setTitle(titleId);

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar home/up button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void setBackButtonState() {
        setBackButtonState(true);
    }

    /**
     * With true, shows the up button using the back_arrow drawable; with false, hides it. Does
     * nothing when there is no support action bar.
     */
    public void setBackButtonState(final boolean isEnable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        if (isEnable) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.back_arrow);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    public App getApp() {
        return (App) getApplication();
    }

    public Application getAppCxt() {
        return getApplication();
    }

    public BaseActivity getActivity() {
        return this;
    }

    public boolean isActivityRunning() {
        return activityRunning;
    }

    protected void dismissKeyboard(final EditText editText) {
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    protected void retrieveIntentData() {
    }

    protected void initialize() {
    }

    protected void setAdapters() {
    }

    protected void addEvent() {
    }

    protected void populate() {
    }

    /**
     * Called by setErrorView(int) before the views change: true for any error state, false for
     * NO_ERROR.
     */
    protected void onErrorVisibility(final boolean isError) {
    }

    /**
     * Returns true by default
     */
    protected boolean isValidData() {
        return true;
    }

    /**
     * Runs at the end of init and again on each onNewIntent, after pnIntent has been updated.
     */
    protected void handlePushNotificationPre() {
    }

    protected void handlePushNotificationPost() {
    }

    /**
     * One dp in pixels, truncated: at density 2.75 this gives 2.
     */
    public int pixel() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    }

    /**
     * Pixels for the given dp, truncated after scaling: dp(10) at density 2.75 gives 27.
     */
    public int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Lazily builds the holder from views in the activity layout, so that layout must already
     * contain vgError and its children. parentView stays unset until setErrorView(View) supplies
     * it.
     */
    public ErrorViewHolder getErrorInstance() {
        if (errorInstance == null) {
            errorInstance = new ErrorViewHolder();
            errorInstance.vg = findViewById(R.id.vgError);
            errorInstance.iv = findViewById(R.id.ivError);
            errorInstance.tvHeading = findViewById(R.id.tvErrorHeading);
            errorInstance.tvMessage = findViewById(R.id.tvErrorMessage);
            errorInstance.btn = findViewById(R.id.btnError);
            errorInstance.vg.setVisibility(View.GONE);
        }
        return errorInstance;
    }

    protected void setErrorView(View errorView) {
        getErrorInstance();
        errorInstance.parentView = errorView;
    }

    protected void setErrorView() {
        setErrorView(ErrorViewHolder.NO_ERROR);
    }

    /**
     * Stores the state and swaps content and error panel. NO_ERROR shows parentView and hides the
     * panel. NO_NETWORK_ERROR and any other value hide parentView with INVISIBLE and show the
     * panel. parentView must have been set through setErrorView(View) beforehand.
     */
    protected void setErrorView(int nState) {
        getErrorInstance();
        errorInstance.type = nState;

        switch (nState) {
            case ErrorViewHolder.NO_NETWORK_ERROR:
                onErrorVisibility(true);
                errorInstance.parentView.setVisibility(View.INVISIBLE);
                errorInstance.showNetworkError();
                break;
            case ErrorViewHolder.NO_ERROR:
                onErrorVisibility(false);
                errorInstance.parentView.setVisibility(View.VISIBLE);
                errorInstance.hideError();
                break;
            default:
                onErrorVisibility(true);
                errorInstance.parentView.setVisibility(View.INVISIBLE);
                errorInstance.showError();
                break;
        }
    }

    /**
     * A push notification is recognised when the current intent carries the string extra
     * fromToMain equal to fromPushNotification.
     */
    protected boolean hasPn() {
        return getPnIntent() != null
                && getPnIntent().getStringExtra("fromToMain") != null
                && getPnIntent().getStringExtra("fromToMain").equals("fromPushNotification");
    }

    /**
     * Returns an empty string when the key is absent. A present key yields getStringExtra, which
     * is null when the extra is not a string.
     */
    protected String getPnProp(final String key) {
        return getPnIntent().hasExtra(key)
                ? getPnIntent().getStringExtra(key)
                : "";
    }

    /**
     * Returns the value of the first key that is neither null nor empty. For keys (a, b) with a
     * absent, a gives an empty string, so b is used. Returns an empty string when no key matches
     * or none are given.
     */
    @NonNull
    protected String getPnProp(final String... keys) {
        for (String key : keys) {
            String value = getPnProp(key);
            if (value != null && !value.equals(""))
                return value;
        }

        return "";
    }

    /**
     * Removes every extra from the current intent so hasPn and getPnProp no longer see the
     * notification data.
     */
    protected void clearPn() {
        final Intent pnIntent = getPnIntent();
        for (String key : pnIntent.getExtras().keySet())
            pnIntent.removeExtra(key);
    }

    protected void init() {
        initialize();
        setAdapters();
        addEvent();
        populate();
        handlePushNotificationPre();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the replays below so fragmentReplace commits the stored replace at once
        // instead of storing it again.
        activityRunning = true;
        dismissDialogs();
        // Applies each pop requested while paused, then resets the count.
        if (popBackStackSupportCount > 0)
            for (int i = 0; i < popBackStackSupportCount; ++i)
                getSupportFragmentManager().popBackStack();

        popBackStackSupportCount = 0;

        if (fragmentReplace != null) {
            fragmentReplace(fragmentReplaceContainer, fragmentReplace, fragmentReplaceTag);
            fragmentReplaceContainer = 0;
            fragmentReplace = null;
            fragmentReplaceTag = null;
        }

        // A time change flagged by the receiver restarts the app at SplashActivity in a fresh task
        // and finishes this activity. The flag is cleared first so the restart happens once.
        if (TimeChangeBroadcastReceiver.isTimeChanged) {
            TimeChangeBroadcastReceiver.isTimeChanged = false;
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        activityRunning = false;
        super.onPause();
    }

    /**
     * Replaces the container content with the fragment and adds it to the back stack under tag.
     * Throws IllegalArgumentException for a container id below 1, a null fragment, or a null or
     * empty tag. Returns false and does nothing when a fragment with that tag already exists.
     * Otherwise it returns true, whether committed now or stored for onResume. Only one replace is
     * stored, so a second call while paused overwrites the first.
     */
    public boolean fragmentReplace(int containerId, Fragment fragment, String tag) {
        if (containerId < 1 || fragment == null || tag == null || tag.equals(""))
            throw new IllegalArgumentException("containerId: " + containerId + ", fragment:" + fragment + ", tag: " + tag);

        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            if (isActivityRunning())
                getSupportFragmentManager().beginTransaction()
                        .replace(containerId, fragment, tag)
                        .addToBackStack(tag).commit();
            else {
                fragmentReplaceContainer = containerId;
                fragmentReplace = fragment;
                fragmentReplaceTag = tag;
            }

            return true;
        } else
            return false;
    }

    /**
     * True when the fragment back stack is empty.
     */
    protected boolean isAllFragmentsRemoved() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    private void allFragmentsRemoved() {
    }

    /**
     * Checks if activity is running for this support fragment
     * pop, if not running, set pop count. At OnResume check the pop count and pop for the number of time
     */
    public void popBackStackSupport() {
        if (isActivityRunning())
            getSupportFragmentManager().popBackStack();
        else
            popBackStackSupportCount++;
    }

    /**
     * Queued dialogs are dismissed on the next onResume; CallbackDialog queues here when the
     * dialog's owner activity is paused.
     */
    public void addDialogToDismiss(Dialog dialog) {
        dialogs.add(dialog);
    }

    private void dismissDialogs() {
        for (int i = 0; i < dialogs.size(); i++) {
            Dialog dialog = dialogs.get(i);
            // Only showing dialogs are dismissed; the rest are simply dropped when the list is
            // cleared.
            if (dialog.isShowing())
                dialog.dismiss();
        }
        dialogs.clear();
    }
}
