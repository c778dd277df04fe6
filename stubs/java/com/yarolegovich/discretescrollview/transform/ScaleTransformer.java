/*
 * Part of the stand-in for the DiscreteScrollView library (no registry serves it here): scales each
 * item between minScale (one item or more away) and maxScale (centred).
 */
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

import com.yarolegovich.discretescrollview.DiscreteScrollItemTransformer;

public class ScaleTransformer implements DiscreteScrollItemTransformer {

    private float minScale = 0.8f;
    private float maxMinDiff = 0.2f;

    @Override
    public void transformItem(View item, float position) {
        item.setPivotX(item.getWidth() / 2f);
        item.setPivotY(item.getHeight() / 2f);
        float closeness = 1 - Math.min(1, Math.abs(position));
        float scale = minScale + maxMinDiff * closeness;
        item.setScaleX(scale);
        item.setScaleY(scale);
    }

    public static class Builder {

        private ScaleTransformer transformer = new ScaleTransformer();
        private float maxScale = 1f;

        public Builder setMinScale(float scale) {
            transformer.minScale = scale;
            transformer.maxMinDiff = maxScale - scale;
            return this;
        }

        public Builder setMaxScale(float scale) {
            maxScale = scale;
            transformer.maxMinDiff = scale - transformer.minScale;
            return this;
        }

        public ScaleTransformer build() {
            return transformer;
        }
    }
}
