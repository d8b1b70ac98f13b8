// Stand-in for AndroidSwipeLayout (com.daimajia.swipe.SwipeLayout): the last child (surface) slides left by a horizontal drag to show the first child (bottom view) on the right.
package com.daimajia.swipe

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class SwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class Status { Middle, Open, Close }

    interface SwipeListener {
        fun onStartOpen(layout: SwipeLayout)
        fun onOpen(layout: SwipeLayout)
        fun onStartClose(layout: SwipeLayout)
        fun onClose(layout: SwipeLayout)
        fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int)
        fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float)
    }

    private val listeners = mutableListOf<SwipeListener>()
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0f
    private var dragging = false
    private var velocity: VelocityTracker? = null
    private var animator: ValueAnimator? = null
    private var lastStatus = Status.Close

    private val surface: View? get() = if (childCount > 1) getChildAt(childCount - 1) else null
    private val openOffset: Float get() = -(if (childCount > 1) getChildAt(0).width else 0).toFloat()

    val openStatus: Status
        get() {
            val offset = surface?.translationX ?: 0f
            return when {
                offset == 0f -> Status.Close
                offset == openOffset -> Status.Open
                else -> Status.Middle
            }
        }

    /** The bottom view always sits at the right edge, where the sliding surface uncovers it. */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (childCount < 2) return
        val b = getChildAt(0)
        // AndroidSwipeLayout reads drag_edge and show_mode attributes, but this stub never reads
        // them. The bottom view here is always laid out at the right edge, and only the surface
        // moves, by translationX.
        val end = width - paddingRight
        b.layout(end - b.measuredWidth, b.top, end, b.bottom)
    }

    fun addSwipeListener(listener: SwipeListener) {
        listeners.add(listener)
    }

    fun open(smooth: Boolean) = slideTo(openOffset, smooth)

    fun close(smooth: Boolean) = slideTo(0f, smooth)

    private fun slideTo(target: Float, smooth: Boolean) {
        animator?.cancel()
        val from = surface?.translationX ?: return
        if (!smooth) return moveSurface(target)
        animator = ValueAnimator.ofFloat(from, target).apply {
            addUpdateListener { moveSurface(it.animatedValue as Float) }
            start()
        }
    }

    /** Moves the surface and tells the listeners, including any change of status. */
    private fun moveSurface(offset: Float) {
        val s = surface ?: return
        s.translationX = offset.coerceIn(openOffset, 0f)
        val all = listeners.toList()
        all.forEach { it.onUpdate(this, s.left + s.translationX.toInt(), s.top) }
        val now = openStatus
        if (now == lastStatus) return
        if (lastStatus == Status.Close) all.forEach { it.onStartOpen(this) }
        if (lastStatus == Status.Open) all.forEach { it.onStartClose(this) }
        lastStatus = now
        if (now == Status.Open) all.forEach { it.onOpen(this) }
        if (now == Status.Close) all.forEach { it.onClose(this) }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (!dragging && isHorizontalDrag(ev)) beginDrag(ev)
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (surface == null) return super.onTouchEvent(ev)
        velocity?.addMovement(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && isHorizontalDrag(ev)) beginDrag(ev)
                if (dragging) moveSurface(startOffset + ev.x - downX)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                val tracker = velocity
                tracker?.computeCurrentVelocity(1000)
                listeners.toList().forEach { it.onHandRelease(this, tracker?.xVelocity ?: 0f, tracker?.yVelocity ?: 0f) }
                tracker?.recycle()
                velocity = null
                // This stub settles by position alone, unlike AndroidSwipeLayout, which also
                // weighs the release velocity. The velocity handed to onHandRelease plays no part
                // here. With a 200 px bottom view, openOffset is -200, so a release at -120 (past
                // -100) opens and a release at -80 closes, however fast the fling.
                if ((surface?.translationX ?: 0f) < openOffset / 2) open(true) else close(true)
            }
        }
        return true
    }

    private fun isHorizontalDrag(ev: MotionEvent): Boolean =
        abs(ev.x - downX) > slop && abs(ev.x - downX) > abs(ev.y - downY)

    private fun beginDrag(ev: MotionEvent) {
        dragging = true
        animator?.cancel()
        startOffset = surface?.translationX ?: 0f
        parent?.requestDisallowInterceptTouchEvent(true)
        velocity = VelocityTracker.obtain().apply { addMovement(ev) }
    }
}
