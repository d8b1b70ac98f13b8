/*
 * Search backend contract: completion receives the results, or null, which LookupDatasource treats
 * as empty.
 */
package org.sydevio.retrogamecollector.datasource

interface LookupDatasourceProvider {
    fun doSearch(searchText: String?, completion: (List<LookupDatasource.Result>?) -> Unit)
}
