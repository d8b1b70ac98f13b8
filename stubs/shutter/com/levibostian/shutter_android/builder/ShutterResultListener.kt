// Stand-in for shutter_android's ShutterResultListener (com.levibostian.shutter_android.builder): takes the activity result of a snap.
package com.levibostian.shutter_android.builder

import android.content.Intent

/** The stand-in device hands its picture back at once, so no activity result is awaited. */
class ShutterResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
