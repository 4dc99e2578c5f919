/*
 * Wraps Resources and rescales density so that designWidth units span the screen's long side. The
 * new density, densityDpi and scaledDensity are computed once, on the first getDisplayMetrics
 * call, and are then written into each metrics object the superclass returns.
 */
package com.britenia.sunday.plugin.base;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DesignResource extends Resources {
    private final float designWidth;

    private final float designHeight;

    private float targetDensity;

    private float targetScaledDensity;

    private int targetDensityDpi;

    public DesignResource(Resources resources) {
        this(resources, 1920, 1080);
    }

    public DesignResource(Resources resources, float designWidth, float designHeight) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());

        this.designWidth = designWidth;
        this.designHeight = designHeight;
    }

    @Override
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics displayMetrics = super.getDisplayMetrics();
        scaleDisplayMetrics(displayMetrics);

        return displayMetrics;
    }

    private void scaleDisplayMetrics(DisplayMetrics dm) {
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;

        // A targetDensity of 0 marks the values as not yet computed; once set, the cached values
        // are reapplied even after the screen turns. Example: a 1920 by 1080 screen with
        // designWidth 1920 gives density 1.0 and densityDpi 160.
        if (targetDensity == 0) {
            float noncompatDensity = dm.density;
            float noncompatScaledDensity = dm.scaledDensity;

            if (widthPixels > heightPixels) {
                // landscape
                targetDensity = widthPixels / designWidth;
            } else {
                // portrait: the height is the long side
                targetDensity = heightPixels / designWidth;
            }
            targetScaledDensity = noncompatScaledDensity / noncompatDensity * targetDensity;
            targetDensityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * targetDensity);
        }

        dm.density = targetDensity;
        dm.densityDpi = targetDensityDpi;
        dm.scaledDensity = targetScaledDensity;
    }
}
