/*
 * Shows a popup menu in a plain Dialog, built from a PGPopupMenuViewModel. Each CellType becomes a
 * view: a Header becomes a PGPopupHeader, and an ItemRow becomes a PGPopupRow whose items close
 * the dialog and then run their action. The views are added to the layout's menuContainer in model
 * order before the dialog is shown.
 */
package org.sydevio.retrogamecollector.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.components.PGPopupHeader
import org.sydevio.retrogamecollector.ui.components.PGPopupItem
import org.sydevio.retrogamecollector.ui.components.PGPopupRow

class PGPopupMenu(private val viewModel: PGPopupMenuViewModel) {

    fun show(context: Context) {

        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.pgpopup_menu)
        // The transparent window background leaves only the inflated layout visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val containerView = dialog.findViewById<LinearLayout>(R.id.menuContainer)
        // Any children that the layout already contains are cleared so that the container holds
        // only the cells built here.
        containerView.removeAllViews()

        val cellViews: List<RelativeLayout> = viewModel.cellTypes.map { cellType ->
            when (cellType) {
                is PGPopupMenuViewModel.CellType.Header -> {
                    val header = PGPopupHeader(context)
                    header.config = PGPopupHeader.Config(cellType.title)
                    header
                }

                is PGPopupMenuViewModel.CellType.ItemRow -> {
                    val row = PGPopupRow(context)
                    row.config = PGPopupRow.Config(cellType.items.map { item ->
                        PGPopupItem.Config(item.title, item.icon) {
                            // Dismissal happens before item.action, so the action runs after the
                            // menu has been asked to close.
                            dialog.dismiss()
                            item.action()
                        }
                    })

                    row
                }
            }
        }

        cellViews.forEach { it ->
            containerView.addView(it)
        }

        containerView.invalidate()
        dialog.show()
    }
}
