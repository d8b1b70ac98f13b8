// Stand-in for Flutter's NavigationChannel (io.flutter.embedding.engine.systemchannels): keeps the initial route.
package io.flutter.embedding.engine.systemchannels

class NavigationChannel {
    var initialRoute: String? = null
        private set

    fun setInitialRoute(route: String) {
        initialRoute = route
    }
}
