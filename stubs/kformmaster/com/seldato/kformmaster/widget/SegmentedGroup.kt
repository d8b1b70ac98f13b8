// Stand-in for the form library com.seldato.kformmaster (not served): the segmented control of a
// segmented row, the served android-segmented control under the name the layouts use.
package com.seldato.kformmaster.widget

import android.content.Context
import android.util.AttributeSet

class SegmentedGroup @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    info.hoang8f.android.segmented.SegmentedGroup(context, attrs)
