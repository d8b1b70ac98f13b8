/*
 * A vertical strip of index labels that reports which label the finger is over. update() stores
 * the Index list and rebuilds the container with one TextView per entry, in the same order. The
 * touch listener then maps the finger's y position to a child, highlights it, and looks up the
 * Index at that child's position. onSelectIndex fires only when the touched child changes. Lifting
 * the finger clears both the highlight and the remembered child. Until update() has been called,
 * indexes is empty and touches never invoke the callback.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import kotlin.math.roundToInt
import org.sydevio.retrogamecollector.R

class PGScrubber( context: Context, attributeSet: AttributeSet) : RelativeLayout( context, attributeSet) {

    data class Index(val name : String, val tag: Int )

    /**
     * Position of the child last reported to onSelectIndex; null means nothing has been reported
     * since the last ACTION_UP.
     */
    private var lastSelectedChildIndex: Int? = null
    /**
     * Parallel to the container's children: child i shows indexes[i].
     */
    private var indexes = emptyList<Index>()
    var onSelectIndex: ( (Index) -> Unit)? = null

    init {
        inflate( context, R.layout.pgscrubber_view, this)

        // Highlights the index under the finger and reports it once per change of selection
        findViewById<LinearLayout>(R.id.scrubberIndexContainer).setOnTouchListener { view, event ->
            view.performClick()
            // Only ACTION_UP resets the selection; DOWN, MOVE and every other action take the
            // hit-test branch.
            if ( event.action == MotionEvent.ACTION_UP ) {
                lastSelectedChildIndex = null
                resetHighlights()
            } else {
                val yPos = event.y.roundToInt()
                for ( index in 0 until findViewById<LinearLayout>(R.id.scrubberIndexContainer).childCount ) {
                    val child = findViewById<LinearLayout>(R.id.scrubberIndexContainer).getChildAt(index)
                    // The comparisons are strict, so a y that lands exactly on a boundary selects
                    // nothing. For example, with children spanning 0..40 and 40..80, y = 40
                    // matches neither child.
                    if ( yPos > child.top && yPos < child.bottom ) {
                        resetHighlights()
                        child.setBackgroundColor( context.resources.getColor(R.color.midnightBlue) )
                        ( child as? TextView)?.setTextColor( context.resources.getColor(R.color.clouds) )
                        // The callback fires once per change of child. Moving from child 2 onto
                        // child 3 reports child 3's Index once, and further moves inside child 3
                        // report nothing.
                        if ( lastSelectedChildIndex == null || index != lastSelectedChildIndex ) {
                            lastSelectedChildIndex = index
                            // getOrNull skips the callback for any child position that has no
                            // matching Index.
                            indexes.getOrNull(index)?.let {
                                onSelectIndex?.invoke(it)
                            }
                        }
                    }
                }
            }

            // Consuming the event keeps the following MOVE and UP events coming to this listener.
            true
        }
    }

    private fun resetHighlights() {
        for ( index in 0 until findViewById<LinearLayout>(R.id.scrubberIndexContainer).childCount ) {
            val child = findViewById<LinearLayout>(R.id.scrubberIndexContainer).getChildAt(index)
            child.setBackgroundColor( Color.TRANSPARENT )
            ( child as? TextView)?.setTextColor( context.resources.getColor(R.color.asbestosDark) )
        }
    }

    /**
     * lastSelectedChildIndex is not cleared here, so a finger still down after a rebuild only
     * reports when it reaches a different position.
     */
    fun update( indexes: List<Index> ) {
        this.indexes = indexes
        findViewById<LinearLayout>(R.id.scrubberIndexContainer).removeAllViewsInLayout()
        for ( index in indexes ) {
            val indexView = TextView( context)
            indexView.text = index.name
            indexView.textAlignment = TEXT_ALIGNMENT_CENTER
            indexView.layoutParams = LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT )
            findViewById<LinearLayout>(R.id.scrubberIndexContainer).addView(indexView)
        }
        resetHighlights()
    }
}
