/*
 * Builds the parameter map for a release-year overview from games grouped by collector app. Only
 * game-mediatype games are counted, grouped by release year and split into counts per console, and
 * games with no release year are dropped. Years are then sorted numerically, and one ConsoleInfo
 * per app is returned alongside them.
 */
package org.sydevio.retrogamecollector.model

class ReleaseYearOverviewInput {
    data class ConsoleInfo(val consoleId: String, val name: String)
    data class ConsoleYearData(val amount: Int, val consoleId: String)
    data class YearData(val year: String, val consoles: List<ConsoleYearData>)

    companion object {
        fun inputParameters(referenceGames: Map<CollectorApp, List<Game>>): Map<String, Any> {
            var releaseYearInfo: MutableList<YearData> = mutableListOf()
            val allGames = referenceGames.flatMap{ it.value }.filter{ it.isGameMediatype() }

            val gamesByReleaseYear = allGames.groupBy { it.releaseYear() }

            for ((releaseYear, games) in gamesByReleaseYear) {
                var yearData: YearData? = releaseYear?.let {
                    // A game's console is the first app key whose list contains it, or ? if none
                    // does, so a game listed under two apps counts only for the first one.
                    val groupedByConsole = games.groupBy { game -> referenceGames.filterValues { it.contains(game) }.keys.firstOrNull()?.identifier ?: "?" }
                    val consoleYearData = groupedByConsole.map { (consoleId, consoleGames) ->
                        ConsoleYearData(
                            amount = consoleGames.size,
                            consoleId = consoleId
                        )
                    }.sortedBy{ it.amount }
                    YearData(
                        year = it,
                        consoles = consoleYearData
                    )
                }
                yearData?.let {
                    releaseYearInfo.add(it)
                }
            }
            // Years are sorted as integers, so 1999 comes before 2001, and within each year the
            // consoles ascend by count.
            releaseYearInfo = releaseYearInfo.sortedBy { it.year.toInt() }.toMutableList()

            val consoles = referenceGames.keys.map{ ConsoleInfo(consoleId = it.identifier, name = it.regionalName()) }
            return mapOf(
                "releaseYearInfo" to releaseYearInfo,
                "consoles" to consoles
            )
        }
    }
}
