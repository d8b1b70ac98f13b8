/*
 * Receives taps on result rows, together with the tapped lookup result.
 */
package org.sydevio.retrogamecollector.ui.lookup

import org.sydevio.retrogamecollector.datasource.LookupDatasource

interface LookupRecyclerAdapterDelegate {

  fun didAddContent(result: LookupDatasource.Result)
}
