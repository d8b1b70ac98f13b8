// Stand-in for shutter_android's ShutterResult (com.levibostian.shutter_android.vo): where the picture was saved.
package com.levibostian.shutter_android.vo

class ShutterResult(val absoluteFilePath: String?)
