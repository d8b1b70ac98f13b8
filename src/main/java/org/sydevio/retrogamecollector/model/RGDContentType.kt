/*
 * Enum of content kinds, each paired with its raw string. The companion indexes the entries by
 * that string.
 */
package org.sydevio.retrogamecollector.model

import org.sydevio.retrogamecollector.util.EnumCompanion

enum class RGDContentType(val rawValue: String) {
    Feed("feed"),
    Youtube("youtube");

    companion object : EnumCompanion<String, RGDContentType>(
        values().associateBy(RGDContentType::rawValue)
    )
}
