// Stand-in for the form library com.seldato.kformmaster (not served): one segment of a segmented
// row, a radio button without its circle that centres its label (android-segmented's style).
package com.seldato.kformmaster.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton
import com.seldato.kformmaster.R

class RadioButtonCenter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RadioButton(context, attrs, 0, R.style.RadioButton)
