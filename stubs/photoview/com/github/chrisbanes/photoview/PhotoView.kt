// Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView): a plain ImageView that fits the picture in its bounds.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
