/*
 * Receives the edit-icon tap from a CheckListCell, along with its item.
 */
package org.sydevio.retrogamecollector.ui.components

interface CheckListCellDelegate {
    fun didTapEditOn(checkListItem: CheckList.CellType.CheckListItem)
}
