// Stand-in for Flutter's NavigationChannel (io.flutter.embedding.engine.systemchannels): no engine reads the initial route.
package io.flutter.embedding.engine.systemchannels

class NavigationChannel {
    fun setInitialRoute(route: String) {}
}
