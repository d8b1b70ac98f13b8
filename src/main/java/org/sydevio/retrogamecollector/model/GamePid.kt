/*
 * Pairs a product id string with whether it belongs to the primary region.
 */
package org.sydevio.retrogamecollector.model

data class GamePid(val pid: String, val primaryRegion: Boolean)
