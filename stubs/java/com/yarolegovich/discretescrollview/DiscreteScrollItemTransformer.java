/*
 * Part of the stand-in for the DiscreteScrollView library (no registry serves it here).
 */
package com.yarolegovich.discretescrollview;

import android.view.View;

public interface DiscreteScrollItemTransformer {

    /**
     * position is 0 for the centred item, -1/1 for its neighbours.
     */
    void transformItem(View item, float position);
}
