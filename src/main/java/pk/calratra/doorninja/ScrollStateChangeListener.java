/*
 * Ties DiscreteScrollView's scroll-state callbacks to DoorKeysAdapter view holders, redeclaring
 * start, end and progress callbacks; onScroll's holders may be null.
 */
package pk.calratra.doorninja;

import androidx.annotation.Nullable;

import com.yarolegovich.discretescrollview.DiscreteScrollView;

public interface ScrollStateChangeListener<T extends DoorKeysAdapter.ViewHolder> extends DiscreteScrollView.ScrollStateChangeListener<T> {
    void onScrollEnd(T currentViewHolder, int position);

    void onScrollStart(T currentViewHolder, int position);

    void onScroll(float progress, int currentPosition, int newPosition, @Nullable T currentViewHolder, @Nullable T newViewHolder);
}
