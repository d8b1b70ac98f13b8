/*
 * Describes a popup menu as an ordered list of cells, each either a header title or a row of items
 * with an optional icon, a title and a tap action.
 */
package org.sydevio.retrogamecollector.util

import android.graphics.drawable.Drawable

open class PGPopupMenuViewModel(val cellTypes: List<CellType>) {
    sealed class CellType {
        class ItemRow(val items: List<RowItem>): CellType()
        class Header(val title: String): CellType()
    }

    data class RowItem (val icon: Drawable?, val title: String, val action: () -> Unit)
}
