/*
 * Shows a checklist panel inside a given ConstraintLayout, stretched from the parent's top down to
 * the top of another view and parked past the parent's left edge until opened. show() stores the
 * items, appends optional footer rows, rebuilds the ListView adapter through refresh() and opens
 * the panel; animate() slides it in or out with a constraint transition and sets it GONE after
 * sliding out. Row taps flip the row and then toggle, edit or report it, and every change goes to
 * the delegate. The flags isOpening, isAnimating and isActive, read inside delayed posts, stop
 * show() from stacking up and make it wait for a running flip.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.os.Handler
import android.transition.AutoTransition
import android.transition.Transition
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.LEFT
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.fragment.app.FragmentActivity
import com.joanzapata.iconify.widget.IconTextView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.PGAnimate
import org.sydevio.retrogamecollector.util.PGDialog

class CheckList(
    val context: FragmentActivity,
    private val attachedConstraintlayout: ConstraintLayout,
    attachToBottomView: Int) : CheckListCellDelegate {
    var delegate: CheckListDelegate? = null
    private var smallText = false
    private var optionText: String? = null

    class CheckListAdapter(
        private val context: Context,
        private val cells: List<CheckList.CellType>,
        private val cellDelegate: CheckListCellDelegate,
        private val smallText: Boolean
    ) : BaseAdapter() {
        override fun getItem(index: Int) = cells[index]
        override fun getItemId(position: Int) = position.toLong()
        override fun getCount() = cells.size

        override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {

            val cell = cells[index]
            return when(cell) {
                is CellType.CheckListItem -> {
                    // A recycled row is reused only when it is the same view class as this cell
                    // needs, otherwise a new one is built.
                    val view = if (convertView != null && convertView is CheckListCell)
                        convertView
                    else
                        CheckListCell(context)
                    view.delegate = cellDelegate
                    // Passes whether the row index is even, e.g. true for rows 0 and 2 and false
                    // for row 1.
                    view.configureWith(cell, index % 2 == 0, smallText)
                    view
                }
                is CellType.FooterItem -> {
                    val view = if (convertView != null && convertView is CheckListFooterItem)
                        convertView
                    else
                        CheckListFooterItem(context)
                    view.configureWith(cell.title)
                    view
                }
                is CellType.FooterHeader -> {
                    val view = if (convertView != null && convertView is CheckListFooterHeader)
                        convertView
                    else
                        CheckListFooterHeader(context)
                    view.configureWith(cell.title)
                    view
                }
            }
        }
    }


    sealed class CellType{
        companion object {
            val checkListItem      = 0
            val footerHeader       = 1
            val footerItem         = 1
        }
        data class FooterHeader(val title: String) : CellType()
        data class FooterItem(val title: String) : CellType()
        /**
         * title and checked are var because the click handler and the edit dialog change this same
         * instance, which the adapter shows. A null title on an editable item makes a tap open the
         * name dialog instead of toggling.
         */
        data class CheckListItem(
                var title: String?,
                val itemDescription: String? = "",
                val placeholder: String? = null,
                val editable: Boolean = false,
                val allowErasingName: Boolean = true,
                val canDelete: Boolean = false,
                var checked: Boolean,
                val identifier: Any? = null
        ) : CellType()

        fun viewType() = when(this){
            is CellType.CheckListItem -> checkListItem
            is CellType.FooterItem    -> footerItem
            is CellType.FooterHeader  -> footerHeader
        }
    }

    /**
     * Inflated with no parent; init adds it to the attached layout.
     */
    private val view: View = context.layoutInflater.inflate(R.layout.checklist_view, null)
    internal var cells: List<CellType> = listOf()
    private var isActive    = false
    private var isOpening   = false
    private var isAnimating = false
    /**
     * One handler and one runnable, so a slide-out hide still pending can be cancelled when the
     * panel reopens within 500 ms.
     */
    private val hideHandler = Handler()
    private val hideRunnable = Runnable { view.visibility = View.GONE }

    data class FooterInfo(val title: String, val entries: List<String> )
    /**
     * FooterInfo("Recent", ["A","B"]) yields [FooterHeader("Recent"), FooterItem("A"),
     * FooterItem("B")], and empty entries yield no header either.
     */
    private fun footerItems(info: FooterInfo): List<CellType> {
        if (info.entries.isEmpty()) return emptyList()
        return listOf(CellType.FooterHeader(info.title)) + info.entries.map { CellType.FooterItem(it) }
    }

    init {
        // The view needs an id before a ConstraintSet can target it, and it is added before
        // clone() so the clone includes it.
        view.id = View.generateViewId()
        val cl = ConstraintSet()
        attachedConstraintlayout.addView(view)
        cl.clone(attachedConstraintlayout)
        cl.connect(view.id, TOP, 0, TOP, 0)
        cl.connect(view.id, BOTTOM, attachToBottomView, TOP, 0)
        // The panel's right edge sits on the parent's left edge, so it starts fully off-screen to
        // the left.
        cl.connect(view.id, RIGHT, 0, LEFT, 0)
        // Height 0 lets the top and bottom connections decide the height.
        cl.constrainHeight(view.id, 0)
        cl.applyTo(attachedConstraintlayout)


        view.findViewById<IconTextView>(R.id.addLabel).setOnClickListener {
            addEntry()
        }
        view.findViewById<TextView>(R.id.doneLabel).setOnClickListener {
            toggle()
        }

        view.findViewById<ConstraintLayout>(R.id.optionContainer).setOnClickListener {
            delegate?.didTapOptionButton()
        }

        view.findViewById<ListView>(R.id.listView).setOnItemClickListener { _, checkListCell, position, _ ->
            isAnimating = true
            PGAnimate.animate(checkListCell, PGAnimate.Animation.Flip)
            Handler().postDelayed({ isAnimating = false }, 200L)
            // position indexes cells directly because the adapter shows cells in the same order.
            val cell = cells[position]

            when (cell) {
                is CellType.CheckListItem -> {
                    if (cell.editable && cell.title == null) {
                        editEntry(cell)
                    } else {
                        cell.checked = !cell.checked
                        (checkListCell as CheckListCell).refresh()
                        delegate?.didToggle(position, cell.checked)
                    }
                }
                is CellType.FooterItem -> {
                    // Tapping a footer entry is reported as an add request carrying that entry's
                    // title.
                    delegate?.didAddItem(cell.title)
                }
                is CellType.FooterHeader -> {
                    delegate?.didTapFooterHeader()
                }
            }
        }
        view.findViewById<ListView>(R.id.listView).setOnItemLongClickListener { _, _, position, _ ->
            delegate?.didLongTap(position)
            // Returning true consumes the long press so the item click listener does not also
            // fire.
            return@setOnItemLongClickListener true
        }
    }

    /**
     * Always slides out, whatever isActive holds.
     */
    fun hide() {
        Handler().postDelayed({
            animate(false)
        },10)
    }

    fun show(
        items: List<CheckList.CellType.CheckListItem>,
        allowCreation: Boolean = false,
        smallText: Boolean = false,
        optionText: String? = null,
        footer: FooterInfo? = null) {

        // These are stored before the isOpening check, so a call that is dropped still changes the
        // text size and option label for the next refresh.
        this.smallText = smallText
        this.optionText = optionText

        // A show() made while another is pending is ignored, items included.
        if (isOpening) { return }
        val delay = if (isAnimating) 200L else 0L
        isOpening = true
        Handler().postDelayed({
            isOpening = false
            cells = items + (footer?.let{ footerItems(footer) } ?: listOf())
            view.findViewById<IconTextView>(R.id.addLabel).visibility = if (allowCreation) { View.VISIBLE } else { View.GONE }

            refresh()

            // An already open panel only refreshes; a closed one is also slid in.
            if (!isActive) {
                toggle()
            }
        }, delay)
    }

    /**
     * Builds a new adapter on every call, so changes to cells appear only after refresh() runs.
     */
    internal fun refresh(){
        view.findViewById<ConstraintLayout>(R.id.optionContainer).visibility = if(optionText == null) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.optionLabel).text = optionText
        view.findViewById<ListView>(R.id.listView).adapter = CheckListAdapter(
            context, cells, this, smallText)
    }

    private fun toggle() {
        Handler().postDelayed({
            // isActive is read when the post runs, 10 ms later, not when toggle() is called.
            animate(!isActive)
        },10)
    }

    override fun didTapEditOn(checkListItem: CellType.CheckListItem) {
        editEntry(checkListItem)
    }

    private fun editEntry(cell: CellType.CheckListItem) {
        // The delete action exists only for deletable items; null gives the dialog no delete
        // action.
        val deleteAction = if (cell.canDelete) {
            {
                PGDialog.yesno(
                    context,
                    context.getString(R.string.delete),
                    context.getString(R.string.deleteConfirmation)) {
                    // indexOf compares data-class values, so the first item equal to this one is
                    // removed.
                    val index = cells.indexOf(cell)
                    // The list is copied, changed and reassigned, and refresh() then rebuilds the
                    // adapter from it.
                    cells = cells.toMutableList().also{ it.removeAt(index) }
                    refresh()
                    delegate?.didDeleteItem(index)
                }.show()
                // Unit makes the lambda's type () -> Unit.
                Unit
            }
        }
        else { null }

        PGInputDialog(context).show(
            title = cell.itemDescription + " name",
            hint = context.getString(R.string.enterName),
            onConfirm = { newName ->
                val newNameNormalized = newName.trim()
                val index = cells.indexOf(cell)
                if (newNameNormalized.isEmpty()) {
                    // An empty name clears the title only if erasing is allowed; otherwise the
                    // confirm does nothing.
                    if (cell.allowErasingName) {
                        cell.title = null
                        delegate?.didRemoveTitle(index)
                    }
                } else {
                    cell.title = newNameNormalized
                    delegate?.didUpdateTitle(index, newNameNormalized)
                    // Naming an item also checks it: renaming an unchecked item to "Zelda" sends
                    // didUpdateTitle(index, "Zelda") and then didToggle(index, true).
                    if (!cell.checked) {
                        cell.checked = true
                        delegate?.didToggle(index, true)
                    }
                }
            },
            onDelete = deleteAction)
    }


    /**
     * No cell is added here; only the delegate is told the trimmed, non-empty name.
     */
    private fun addEntry() {
        PGInputDialog(context).show(
            title = context.getString(R.string.newEntry),
            hint = context.getString(R.string.enterName),
            onConfirm = { newName ->
                val newNameNormalized = newName.trim()
                if (newNameNormalized.isNotEmpty()) {
                    delegate?.didAddItem(newNameNormalized)
                }
            }
        )
    }

    // Slides the list in from the left edge of the parent, or back out past it.
    private fun animate(shouldAnimate: Boolean) {
        if (!shouldAnimate) {
            // The 500 ms wait matches the transition length, so the view goes GONE once it has
            // slid out.
            hideHandler.postDelayed(hideRunnable, 500)
        } else {
            // Reopening cancels a pending hide, so the view stays visible.
            hideHandler.removeCallbacks(hideRunnable)
            view.visibility = View.VISIBLE
        }

        Handler().postDelayed({
            val cl = ConstraintSet()
            val transition: Transition = AutoTransition()
            transition.duration = 500L
            // beginDelayedTransition must run before applyTo so the constraint change is animated
            // over 500 ms.
            TransitionManager.beginDelayedTransition(attachedConstraintlayout, transition)
            cl.clone(attachedConstraintlayout)

            // Both horizontal edges are cleared so only the one connection set below remains.
            cl.clear(view.id, LEFT)
            cl.clear(view.id, RIGHT)

            when {
                shouldAnimate -> {
                    // Left edge to the parent's left edge puts the panel on screen.
                    cl.connect(view.id, LEFT, 0, LEFT, 0)
                }
                else -> {
                    // Right edge to the parent's left edge returns it to the off-screen start
                    // position set in init.
                    cl.connect(view.id, RIGHT, 0, LEFT, 0)
                }
            }
            cl.applyTo(attachedConstraintlayout)
            // isActive changes only inside this post, so a toggle run before it sees the old
            // state.
            isActive = shouldAnimate
        },1)
    }
}
