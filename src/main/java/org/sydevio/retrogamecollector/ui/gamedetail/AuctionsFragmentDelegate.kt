/*
 * Callbacks the auctions fragment uses to report listing, more-auctions and auction-watch taps.
 */
package org.sydevio.retrogamecollector.ui.gamedetail

interface AuctionsFragmentDelegate {
  fun didTapAuction(searchName: String?, listing: AuctionListing)
  fun didTapMoreAuctions()
  fun didTapAuctionWatch()
}
