/*
 * Builds an authentication result from a JSON object. Each flag is read with pgBoolean, and the
 * usernr and expiresub strings are read with pgString.
 */
package org.sydevio.retrogamecollector.model.sync

import com.beust.klaxon.JsonObject
import org.sydevio.retrogamecollector.util.pgBoolean
import org.sydevio.retrogamecollector.util.pgString

data class AuthOutput (
	val loginOk: Boolean,
	val couldNotCreateUser: Boolean,
	val userNr: String,
	val wrongCredentials: Boolean,
	val newUserCreated: Boolean,
	val newDevice: Boolean,
	val incorrectSuppliedData: Boolean,
	val iosMigration: Boolean,
	val basecheck: Boolean,
	val expiresub: String?
	) {

	companion object {
		fun fromJson(jsonObject: JsonObject) : AuthOutput? {
			// Arguments are positional, so each JSON key must sit in its field's slot. A null
			// usernr becomes "-1", while a null expiresub stays null.
			val myAuthOutput = AuthOutput(

			pgBoolean(jsonObject, "lok"),
			pgBoolean(jsonObject, "couldnotcreateuser"),
			jsonObject.pgString("usernr") ?: "-1",
			pgBoolean(jsonObject, "wrongcredentials"),
			pgBoolean(jsonObject, "newusercreated"),
			pgBoolean(jsonObject, "newdevice"),
			pgBoolean(jsonObject, "incorrectsupplieddata"),
			pgBoolean(jsonObject, "iosmigration"),
			pgBoolean(jsonObject, "basecheck"),
			jsonObject.pgString("expiresub")
			)

			return myAuthOutput
		}
	}
}
