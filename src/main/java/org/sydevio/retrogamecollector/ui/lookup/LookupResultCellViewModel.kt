/*
 * Turns one lookup result into display values for a row: the title, description and image URL,
 * plus one stamp per info item. Each stamp takes its item's text and the name of its item type's
 * icon.
 */
package org.sydevio.retrogamecollector.ui.lookup

import org.sydevio.retrogamecollector.datasource.LookupDatasource
import org.sydevio.retrogamecollector.ui.components.RoundedIconTextStamp

class LookupResultCellViewModel(val lookupResult: LookupDatasource.Result) {

  val descriptionText: String? = lookupResult.largeDescription

  val imageUrl: String? = lookupResult.imageUrl

  val stamps = lookupResult.infoItems.map {
    RoundedIconTextStamp.Config(
      title = it.text,
      textIcon = it.infoItemType.icon().name
    )
  }

  val title = lookupResult.title

}
