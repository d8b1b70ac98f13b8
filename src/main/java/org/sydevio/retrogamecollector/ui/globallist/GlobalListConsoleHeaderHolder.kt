package org.sydevio.retrogamecollector.ui.globallist

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.sydevio.retrogamecollector.R

class GlobalListConsoleHeaderHolder(v : View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private var view : View = v
    private var viewModel: GlobalListConsoleHeaderHolderViewModel? = null
    override fun onClick(v: View?) {}

    fun bind(viewModel: GlobalListConsoleHeaderHolderViewModel) {
        // The callback can run after the holder has been rebound, and then the icon is dropped. The
        // null check skips layouts that have no consoleImageView.
        this.viewModel = viewModel
        viewModel.loadConsoleImage { drawable ->
            if (this.viewModel === viewModel && view.findViewById<ImageView>(R.id.consoleImageView) != null) {
                view.findViewById<ImageView>(R.id.consoleImageView).setImageDrawable(drawable)
            }
        }

        view.findViewById<TextView>(R.id.headerLabel).text = viewModel.title
        // This is set on every bind because a reused view keeps the previous console's color.
        view.setBackgroundColor(viewModel.backgroundColor)
    }
}
