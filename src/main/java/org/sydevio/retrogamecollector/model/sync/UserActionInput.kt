/*
 * Builds the request map for a user action from the auth input and the server command string
 * chosen for the action, adding a nickname entry only when one is given.
 */
package org.sydevio.retrogamecollector.model.sync

class UserActionInput {
	enum class Action {
		LoginRegister,
		UpdateNickName;

		fun command(): String = when(this) {
			LoginRegister -> "validateOrCreate"
			UpdateNickName -> "setNickname"
		}
	}
	companion object {
		fun newContainer(auth: AuthInput, action: Action, nickName: String? = null): HashMap<String, Any> {
			val result = HashMap<String, Any>()
			result["auth"] = auth
			result["action"] = action.command()

			nickName?.let {
				result["nickname"] = it
			}

			return result
		}
	}
}
