// Stand-in for shutter_android's ShutterResultCallback (com.levibostian.shutter_android.builder): told of the saved picture or the failure.
package com.levibostian.shutter_android.builder

import com.levibostian.shutter_android.vo.ShutterResult

interface ShutterResultCallback {
    fun onComplete(result: ShutterResult)
    fun onError(humanReadableErrorMessage: String, error: Throwable)
}
