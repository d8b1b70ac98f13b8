/*
 * Media categories keyed by integer raw values; the companion maps each rawValue to its entry.
 */
package org.sydevio.retrogamecollector.model

import org.sydevio.retrogamecollector.util.EnumCompanion

enum class GameMediaType(val rawValue: Int) {
    Game(0),
    Consoles(1),
    Controllers(2),
    Accessories(3),
    GameOnly(4);

    companion object: EnumCompanion<Int, GameMediaType>(GameMediaType.values().map {it.rawValue to it}.toMap())
}
