package org.sydevio.retrogamecollector.model

import java.util.Date

data class GraphHistoryEntry(
    val dateValue: Long,
    val gameCount: Int,
    val collectionValue: Int,
    val remainingCount: Int)
{
    // dateValue is in seconds, Date expects milliseconds
    fun date(): Date
    {
        // Example: dateValue 1700 becomes 1700000 ms.
        return Date(dateValue * 1000)
    }
}
