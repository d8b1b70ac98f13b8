// Stand-in for SimpleRatingBar (com.willy.ratingbar.ScaleRatingBar): the platform RatingBar with the library's change listener.
package com.willy.ratingbar

import android.content.Context
import android.util.AttributeSet
import android.widget.RatingBar

class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RatingBar(context, attrs) {
    fun interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: ScaleRatingBar, rating: Float, fromUser: Boolean)
    }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        onRatingBarChangeListener = listener?.let { l ->
            OnRatingBarChangeListener { _, rating, fromUser -> l.onRatingChange(this, rating, fromUser) }
        }
    }
}
