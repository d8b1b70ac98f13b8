package org.sydevio.retrogamecollector.util

class UrlArgument {
    companion object {
        fun argumentFrom(name: String): String {
            // Spaces become '+' before '&' becomes a space: "Mario Kart (USA)" gives "Mario+Kart".
            return name
                .replace(" ", "+", true)
                .replace("&", " ", true)
                .splitToSequence("+(")
                .first()
        }
    }
}
