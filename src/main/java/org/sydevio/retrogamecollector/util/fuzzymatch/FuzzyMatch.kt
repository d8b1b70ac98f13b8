/*
 * Exposes a single edit-distance function backed by one calculator shared by all callers in the
 * process.
 */
package org.sydevio.retrogamecollector.util.fuzzymatch

import org.sydevio.retrogamecollector.util.DamerauLevenshtein

/**
 * Plain edit distance between two texts, every delete, insert, replace and swap costing 1, so
 * "ab" to "ba" gives 1 and equal texts give 0.
 */
class FuzzyMatch {
    companion object {
        /**
         * One instance is built once, with all four operation costs set to 1, and reused for every
         * comparison.
         */
        private val distance = DamerauLevenshtein(1, 1, 1, 1)

        fun damerauLevenshtein(source: CharSequence, target: CharSequence): Int =
            distance.compute(source, target)
    }
}
