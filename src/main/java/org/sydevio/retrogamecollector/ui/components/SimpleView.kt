package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Plain view used in layouts as a coloured bar, indicator or overlay; callers only set its
 * colour, visibility and click listener.
 */
class SimpleView(context: Context, attributeSet: AttributeSet? = null) : View(context, attributeSet)
