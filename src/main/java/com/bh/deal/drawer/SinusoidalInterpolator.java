/*
 * Eases animation progress along a cosine curve, slow at both ends.
 */
package com.bh.deal.drawer;

import android.view.animation.Interpolator;

class SinusoidalInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        // Equals 0.5*(1 - cos(pi*t)): 0 gives 0, 0.5 gives 0.5, 1 gives 1.
        return (float) (0.5f * (1 + Math.sin(Math.PI * input - Math.PI / 2f)));
    }

}
