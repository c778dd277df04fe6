package pk.calratra.doorninja;

import androidx.annotation.Nullable;

public interface ScrollStateChangeListener<T extends DoorKeysAdapter.ViewHolder> {
    void onScrollEnd(T currentViewHolder, int position);

    void onScrollStart(T currentViewHolder, int position);

    void onScroll(float progress, int currentPosition, int newPosition, @Nullable T currentViewHolder, @Nullable T newViewHolder);
}
