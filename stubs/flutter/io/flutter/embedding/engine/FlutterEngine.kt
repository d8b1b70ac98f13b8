// Stand-in for Flutter's FlutterEngine (io.flutter.embedding.engine): no engine; holds the messenger (dartExecutor) and the navigation channel.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.NavigationChannel

/**
 * Ignores context, unlike the library's engine.
 */
class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
    val navigationChannel = NavigationChannel()
}
