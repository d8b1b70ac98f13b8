// Stand-in for Flutter's FlutterActivity (io.flutter.embedding.android): an Activity that takes its engine from provideFlutterEngine and shows a plain empty screen (no engine renders).
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    open fun provideFlutterEngine(context: Context): FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drops the returned engine, which the library attaches and shows.
        provideFlutterEngine(this)
        setContentView(FrameLayout(this))
    }
}
