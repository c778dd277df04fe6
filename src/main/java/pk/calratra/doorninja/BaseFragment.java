/*
 * Gives fragments an options menu, an activity title, an error view that swaps with the content,
 * and an init sequence of empty hooks. onCreate enables the options menu so home/up presses reach
 * onOptionsItemSelected. That method pops the back stack through BaseActivity.popBackStackSupport,
 * so a pop requested while paused is replayed on resume. The host must be a BaseActivity for that
 * cast to succeed.
 */
package pk.calratra.doorninja;

import android.app.Application;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    private BaseActivity.ErrorViewHolder errorInstance;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // -1 from getTitle means no title, so the activity title is left alone.
        if (getTitle() != -1) {
            getActivity().setTitle(getTitle());
        }
    }

    public BaseActivity.ErrorViewHolder getErrorInstance() {
        return errorInstance;
    }

    /**
     * Builds the error holder from the panel views inside container and records parentElseFooter
     * as the view that swaps with the panel. It starts in NO_ERROR. It must run before
     * setErrorView(int), which uses the holder unchecked.
     */
    protected void setErrorView(View container, View parentElseFooter) {
        errorInstance = new BaseActivity.ErrorViewHolder(container);
        errorInstance.parentView = parentElseFooter;
        setErrorView(BaseActivity.ErrorViewHolder.NO_ERROR);
    }

    /**
     * Switches like BaseActivity.setErrorView(int) but without an onErrorVisibility callback.
     * NO_ERROR shows parentView and hides the panel; every other state hides parentView with
     * INVISIBLE and shows the panel.
     */
    protected void setErrorView(int nState) {
        errorInstance.type = nState;

        switch (nState) {
            case BaseActivity.ErrorViewHolder.NO_NETWORK_ERROR:
                errorInstance.parentView.setVisibility(View.INVISIBLE);
                errorInstance.showNetworkError();
                break;
            case BaseActivity.ErrorViewHolder.NO_ERROR:
                errorInstance.parentView.setVisibility(View.VISIBLE);
                errorInstance.hideError();
                break;
            default:
                errorInstance.parentView.setVisibility(View.INVISIBLE);
                errorInstance.showError();
                break;
        }
    }

    protected void initialize(View view) {
    }

    protected void setAdapters() {
    }

    protected void addEvent() {
    }

    protected void populate() {
    }

    protected void isValidData() {
    }

    /**
     * Runs the hooks in order: initialize, setAdapters, addEvent, populate.
     */
    protected void init(View view) {
        initialize(view);
        setAdapters();
        addEvent();
        populate();
    }

    @StringRes
    protected int getTitle() {
        return -1;
    }

    protected boolean onBackPressed() {
        return true;
    }

    protected Application getAppCxt() {
        return getActivity().getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handled here only when there is a back stack entry to pop; otherwise it falls to the
        // default handling.
        if (item.getItemId() == android.R.id.home
                && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ((BaseActivity) getActivity()).popBackStackSupport();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
