// Stand-in for the form library com.seldato.kformmaster (not served): the button of a button row,
// a button that draws Iconify's {fa-...} icon tokens (still ones).
package com.seldato.kformmaster.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.joanzapata.iconify.Iconify

class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatButton(context, attrs) {
    override fun setText(text: CharSequence?, type: BufferType?) {
        super.setText(text?.let { Iconify.compute(context, it) }, type)
    }
}
