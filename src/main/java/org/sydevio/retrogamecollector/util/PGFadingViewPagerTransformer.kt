package org.sydevio.retrogamecollector.util

import android.view.View

import androidx.viewpager.widget.ViewPager

class PGFadingViewPagerTransformer : ViewPager.PageTransformer {
    override fun transformPage(view: View, position: Float) {
        when {
            position < -1 -> // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.alpha = 1f
            position <= 0 ->
                //[-1,0]
                view.alpha = 1f
            // Only pages in (0,1] fade. At 0.25 the alpha is 0.75, and at 1 it is 0. Every other
            // range stays opaque.
            position <= 1 ->
                //(0,1]
                view.alpha = 1 - position
            else -> // (1,+Infinity]
                // This page is way off-screen to the right.
                view.alpha = 1f
        }
    }

}
