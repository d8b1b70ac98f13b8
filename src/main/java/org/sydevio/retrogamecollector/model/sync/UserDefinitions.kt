/*
 * Maps one user definitions JSON object to three optional strings read from the STAT_U1, STAT_U2
 * and STAT_U3 keys, plus a change time from changedon that falls back to 0.0 when pgDouble gives
 * null.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgDouble
import org.sydevio.retrogamecollector.util.pgStringNotEmpty

data class UserDefinitions(val primary: String?, val secondary : String?,
						   val tertiary : String?, val changedOn: Double) {

	companion object {
		fun fromJson(jsonObject: JsonObject): UserDefinitions? {
			return UserDefinitions(
				jsonObject.pgStringNotEmpty("STAT_U1"),
				jsonObject.pgStringNotEmpty("STAT_U2"),
				jsonObject.pgStringNotEmpty("STAT_U3"),
				jsonObject.pgDouble("changedon") ?: 0.0
			)
		}
	}
}
