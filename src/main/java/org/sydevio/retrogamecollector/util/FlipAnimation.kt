/*
 * Runs a 200 ms view animation that scales the view horizontally about its centre by the cosine of
 * a full turn. The framework calls initialize with the view's size before the first frame, which
 * stores the pivot. applyTransformation then sets the scale for each eased time value.
 */
package org.sydevio.retrogamecollector.util

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation
import kotlin.math.PI
import kotlin.math.cos

/**
 * Turns a view once around its vertical centre line in 200 ms: the view narrows to nothing, shows
 * its mirror image, and comes back as it was.
 */
class FlipAnimation : Animation() {
    /**
     * Pivot in the view's own pixels; it stays 0 until initialize runs.
     */
    private var centerX = 0f
    private var centerY = 0f

    init {
        duration = 200L
        // Easing slows the start and end, so the narrow, edge-on moments pass fastest.
        interpolator = AccelerateDecelerateInterpolator()
    }

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        // A 300 px wide view pivots at x = 150, so it shrinks toward its middle rather than toward
        // its left edge.
        centerX = width / 2f
        centerY = height / 2f
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // The width seen from the front of a view turned by an angle is cos(angle) times its own.
        val turn = cos(2 * PI * interpolatedTime).toFloat()
        // A negative x scale flips the view about centerX; the y scale of 1 leaves height
        // unchanged.
        t.matrix.setScale(turn, 1f, centerX, centerY)
    }
}
