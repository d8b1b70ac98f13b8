/*
 * Finds the largest addedOn among auction listings, or 0 for an empty list.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

fun List<AuctionListing>.maxAddedOn(): Int {
  return this.maxOfOrNull { it.addedOn!! } ?: 0
}
