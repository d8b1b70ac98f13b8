// Stand-in for the form library com.seldato.kformmaster (not served): the title view of a form row,
// a text view that draws Iconify's {fa-...} icon tokens (still ones).
package com.seldato.kformmaster.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.joanzapata.iconify.Iconify

class IconTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text?.let { Iconify.compute(context, it) }, type)
    }
}
