// Stand-in for Flutter's FlutterEngineCache (io.flutter.embedding.engine): engines kept by id for the whole process.
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    fun contains(engineId: String) = engines.containsKey(engineId)

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    companion object {
        private val instance = FlutterEngineCache()

        fun getInstance() = instance
    }
}
