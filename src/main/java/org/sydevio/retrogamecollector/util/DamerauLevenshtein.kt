package org.sydevio.retrogamecollector.util

import kotlin.math.max
import kotlin.math.min

/**
 * An implementation of Damerau-Levenshtein string edit distance algorithm
 * with weights
 */

class DamerauLevenshtein(private val deleteCost: Int,
                         private val insertCost: Int,
                         private val replaceCost: Int,
                         private val swapCost: Int) {

    init {
        check(deleteCost >= 0)
        check(insertCost >= 0)
        check(replaceCost >= 0)
        check(swapCost >= 0)
        // The swap cost might (temporarily) be applied twice, so to prevent a negative cost
        // from occurring twice the swap cost should be >= deleteCost + insertCost.
        check(2 * swapCost >= insertCost + deleteCost)
    }

    /**
     * Weighted distance. Two empty inputs give 0. With all costs 1, "ab" to "ba" gives 1 through
     * the swap option.
     */
    fun compute(source: CharSequence, target: CharSequence): Int {
        if (source.isEmpty()) {
            return target.length * insertCost
        }
        if (target.isEmpty()) {
            return source.length * deleteCost
        }

        // dist[i][j] is the cost for the prefixes ending at source[i] and target[j] inclusive.
        // There is no empty-prefix row or column, so the result is the last cell.
        val dist = Array(source.length) { IntArray(target.length) }

        // initialize first column and first row
        val prevOccurance = HashMap<Char, Int>()

        // A first-character mismatch takes the cheaper of a replace or a delete plus an insert.
        dist[0][0] = if (source[0] == target[0]) 0 else min(replaceCost, deleteCost + insertCost)
        prevOccurance[source[0]] = 0
        for (i in 1 until source.length)
            // A cell in the first column either extends the delete above, deletes everything and
            // inserts target[0], or deletes i chars and matches or replaces source[i].
            dist[i][0] = minOf(dist[i - 1][0] + deleteCost,
                    (i + 1) * deleteCost + insertCost,
                    i * deleteCost + (if (source[i] == target[0]) 0 else replaceCost))
        for (j in 1 until target.length)
            dist[0][j] = minOf(dist[0][j - 1] + insertCost,
                    (j + 1) * insertCost + deleteCost,
                    j * insertCost + (if (source[0] == target[j]) 0 else replaceCost))

        // fill rest of matrix
        for (i in 1 until source.length) {
            // The last column before j in this row where target matched source[i]; -1 when there
            // is none.
            var lastMatchingCharInRow = if (source[i] == target[0]) 0 else -1
            for (j in 1 until target.length) {
                // The last earlier source row holding target[j]'s char, or null if it has not
                // appeared.
                val lastMatchingCharInCol = prevOccurance[target[j]]
                val deleteOption = dist[i - 1][j] + deleteCost // Does not require contiguity
                val insertOption = dist[i][j - 1] + insertCost // Does not require contiguity
                var substituteOption = dist[i - 1][j - 1]
                // the row match is only taken over for the next column
                val nextMatchingCharInRow: Int
                if (source[i] != target[j]) {
                    substituteOption += replaceCost
                    nextMatchingCharInRow = lastMatchingCharInRow
                } else {
                    nextMatchingCharInRow = j
                }
                // Does not require contiguity
                val swapOption = if (lastMatchingCharInCol == null || lastMatchingCharInRow == -1) {
                    // It is only a candidate for minOf and is never added to, so it cannot
                    // overflow.
                    Integer.MAX_VALUE
                } else {
                    // Swap cost (from one to other index), insertion cost in between
                    (if (lastMatchingCharInCol <= 0 && lastMatchingCharInRow <= 0) 0 else dist[max(0, lastMatchingCharInCol - 1)][max(0, lastMatchingCharInRow - 1)]) +
                            swapCost +
                            (j - lastMatchingCharInRow - 1) * insertCost +
                            (i - lastMatchingCharInCol - 1) * deleteCost
                }
                dist[i][j] = minOf(deleteOption, insertOption, substituteOption, swapOption)
                lastMatchingCharInRow = nextMatchingCharInRow

            }
            // This is recorded after the row, so lookups in row i see only earlier rows.
            prevOccurance[source[i]] = i
        }
        return dist[source.length - 1][target.length - 1]
    }
}
