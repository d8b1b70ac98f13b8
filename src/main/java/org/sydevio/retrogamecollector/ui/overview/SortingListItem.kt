/*
 * Holds one sorting option's key, display name, and active and emphasised flags.
 */
package org.sydevio.retrogamecollector.ui.overview

data class SortingListItem(val key: String, val name: String, val active: Boolean, val emphasised: Boolean)
