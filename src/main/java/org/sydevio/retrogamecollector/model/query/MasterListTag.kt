/*
 * Lists the tags a master list can carry, each with the raw string it is stored under.
 */
package org.sydevio.retrogamecollector.model.query

import org.sydevio.retrogamecollector.util.EnumCompanion

enum class MasterListTag(val rawValue: String) {
    SERIES("SERIES"),
    GAMESERIES("GAMESERIES");

    /**
     * The companion gets a map from each rawValue to its constant.
     */
    companion object : EnumCompanion<String, MasterListTag>(MasterListTag.values().associateBy({ it.rawValue }))
}
