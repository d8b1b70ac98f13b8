// Stand-in for snowfall (com.jetradarmobile.snowfall.SnowfallView): a plain view, no animation.
package com.jetradarmobile.snowfall

import android.content.Context
import android.util.AttributeSet
import android.view.View

class SnowfallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
