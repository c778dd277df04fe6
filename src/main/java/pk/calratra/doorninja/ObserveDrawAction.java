package pk.calratra.doorninja;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs a callback once, after the view's next global layout pass, and then detaches itself.
 */
public class ObserveDrawAction {

    public interface OnDraw {
        void onDraw();
    }

    private View view;

    private ViewTreeObserver.OnGlobalLayoutListener viewTreeObserver;

    public ObserveDrawAction(View view, final OnDraw onDraw) {

        this.view = view;

        viewTreeObserver = new ViewTreeObserver.OnGlobalLayoutListener() {

            public boolean isCalculationDone;

            @Override
            public void onGlobalLayout() {

                isCalculationDone = true;

                // Unregistering before the callback keeps it to a single call, even if onDraw
                // causes another layout.
                unregisterObserver();

                onDraw.onDraw();
            }
        };

        view.getViewTreeObserver().addOnGlobalLayoutListener(viewTreeObserver);
    }

    public void unregisterObserver() {

        if (view != null && viewTreeObserver != null) {

            // removeOnGlobalLayoutListener exists from API 16. Older versions only offer the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(viewTreeObserver);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(viewTreeObserver);
            }

            // Clearing both fields makes any later call a no-op.
            view = null;
            viewTreeObserver = null;
        }
    }
}
