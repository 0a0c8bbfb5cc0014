/*
 * Quintic ease-out interpolator: fast at first, slowing to rest at 1.
 */
package com.bh.deal.drawer;

import android.view.animation.Interpolator;

/**
 * @description: 缓析
 */
class SmoothInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        // Computes (t-1)^5+1: 0 gives 0, 0.5 gives 0.96875, 1 gives 1.
        float result = t - 1;
        return result * result * result * result * result + 1;
    }

}
