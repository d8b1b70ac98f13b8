/*
 * Regions for a quantity; isComplex treats only Default entries as simple.
 */
package org.sydevio.retrogamecollector.model

enum class GameRegion {
    Default,
    NTSC,
    PAL,
    NTSCJ;

    companion object
}
