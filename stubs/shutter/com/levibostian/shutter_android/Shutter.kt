// Stand-in for shutter_android's entry point (com.levibostian.shutter_android.Shutter).
package com.levibostian.shutter_android

import androidx.fragment.app.Fragment
import com.levibostian.shutter_android.builder.ShutterBuilder

object Shutter {
    fun with(fragment: Fragment) = ShutterBuilder(fragment.requireContext())
}
