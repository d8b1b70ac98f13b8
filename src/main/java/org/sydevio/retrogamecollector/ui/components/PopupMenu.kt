/*
 * Shows a dropdown list of icon-and-title entries anchored to a given view, and runs an entry's
 * action when it is tapped. `show()` works as a toggle: while the menu counts as showing, calling
 * it only dismisses the window. The `isShowing` flag is cleared 700 ms after any dismissal, so a
 * tap on the anchor that closes the menu does not immediately reopen it. The nested adapter turns
 * each `PopupItem` into a row, tinting activated rows.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat

import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.util.inflate

class PopupMenu(val context: Context, sourceView: View)
{
    private val popupWindow = ListPopupWindow(context)
    private var isShowing = false;

    /**
     * Window width in pixels. The setter pushes the value into the window, and the `Int`
     * conversion truncates it, so 400.9 becomes 400.
     */
    var width: Double = 400.0

        set(value)
        {
            field = value
            popupWindow.width = this.width.toInt()
        }

    init
    {
        popupWindow.anchorView = sourceView
        popupWindow.width = width.toInt()
    }

    fun show(items: List<PopupItem>)
    {
        // Any call during the 700 ms after a dismissal also lands here, because the flag is still
        // true.
        if (isShowing)
        {
            popupWindow.dismiss()
            return
        }

        // Must be stored before the click listener can fire, because the listener reads this field
        // at click time rather than a captured copy.
        popupItems = items
        popupWindow.setAdapter(PopupMenuAdapter(context, items))

        // Keep the menu marked as showing briefly so a tap on the anchor doesn't reopen it right away
        popupWindow.setOnDismissListener {
            Handler().postDelayed({ isShowing = false }, 700)
        }

        popupWindow.setOnItemClickListener { _, _, i, _ ->
            val callback = popupItems[i].action
            callback()
            // The action runs before the window closes.
            popupWindow.dismiss()
        }

        isShowing = true
        popupWindow.show()
    }

    private var popupItems: List<PopupItem> = listOf()

    /**
     * `icon` is a drawable resource id. A non-null `iconDrawable` takes precedence over it.
     */
    data class PopupItem(val icon: Int = 0, val iconDrawable: Drawable? = null, val title: String, val activated: Boolean = false, val action: () -> Unit)

    class PopupMenuAdapter(private val context: Context, private val items: List<PopupItem>): BaseAdapter()
    {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): Any = items[position]
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
        {
            val item = items[position]
            // Reuses a recycled row when one is offered and inflates a new one otherwise.
            val view = convertView ?: parent.inflate(R.layout.popup_menu_item, false)
            view.findViewById<TextView>(R.id.textLabel).text = item.title
            if (item.iconDrawable != null)
                view.findViewById<ImageView>(R.id.iconImageView).setImageDrawable(item.iconDrawable)
            else
                view.findViewById<ImageView>(R.id.iconImageView).setImageResource(item.icon)

            // Activated items use `positiveDark`, all others use `clouds`. `SRC_IN` paints the
            // whole icon in this one colour and keeps only its shape.
            val color = ContextCompat.getColor(context, if (items[position].activated) R.color.positiveDark else R.color.clouds)
            view.findViewById<TextView>(R.id.textLabel).setTextColor(color)
            view.findViewById<ImageView>(R.id.iconImageView).setColorFilter(color, PorterDuff.Mode.SRC_IN)

            return view
        }
    }
}
