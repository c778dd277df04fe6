/*
 * Runs a callback once, after the next global layout pass of a given view. The constructor
 * registers a layout listener, and the first time that listener fires it unregisters itself and
 * then calls OnDraw. unregisterObserver can also be called earlier to cancel the callback.
 */
package pk.calratra.doorninja;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class ObserveDrawAction {

    public interface OnDraw {
        void onDraw();
    }

    private View view;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public ObserveDrawAction(View view, final OnDraw onDraw) {

        this.view = view;

        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            public boolean isCalculationDone;

            @Override
            public void onGlobalLayout() {

                isCalculationDone = true;

                // Unregistering before onDraw keeps the callback to a single run, even if onDraw
                // triggers another layout.
                unregisterObserver();

                onDraw.onDraw();
            }
        };

        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public void unregisterObserver() {

        if (view != null && globalLayoutListener != null) {

            // removeOnGlobalLayoutListener exists only from API 16; older systems use the earlier
            // method name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }

            // Clearing both fields makes any later call do nothing.
            view = null;
            globalLayoutListener = null;
        }
    }
}
