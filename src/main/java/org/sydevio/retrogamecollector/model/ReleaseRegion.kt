/*
 * Two release regions, PalEurope and NtscUS, onto which Region.releaseRegion maps countries.
 */
package org.sydevio.retrogamecollector.model

enum class ReleaseRegion {
    PalEurope, NtscUS
}
