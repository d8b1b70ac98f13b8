// Stand-in for circularprogressbar (com.budiyev.android.circularprogressbar.CircularProgressBar): a ring that shows progress out of 100, or spins while indeterminate.
package com.budiyev.android.circularprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Colour, stroke width and the range of 100 are fixed here, while the library lets layouts and
 * setters change them.
 */
class CircularProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var spinning = false
    private var progressValue = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        color = 0xFF2980B9.toInt()
    }

    fun setIndeterminate(indeterminate: Boolean) {
        spinning = indeterminate
        invalidate()
    }

    /** progress is out of 100. */
    fun setProgress(progress: Int) {
        progressValue = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth
        val size = min(width, height) - 2 * inset
        val ring = RectF(inset, inset, inset + size, inset + size)
        if (spinning) {
            canvas.drawArc(ring, (SystemClock.uptimeMillis() % 1000) * 0.36f, 90f, false, paint)
            postInvalidateDelayed(16)
        } else {
            canvas.drawArc(ring, 270f, progressValue * 3.6f, false, paint)
        }
    }
}
