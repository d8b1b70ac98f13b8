package org.sydevio.retrogamecollector.model.sync

// used when receiving the definitions for syncing down
data class UserDefinitionsInput (
    val primary : String?,
    val secondary : String?,
    val tertiary : String?,
    val changedOn : Long
)
