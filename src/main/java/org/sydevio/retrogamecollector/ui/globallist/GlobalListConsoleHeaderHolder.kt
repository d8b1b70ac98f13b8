package org.sydevio.retrogamecollector.ui.globallist

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.sydevio.retrogamecollector.R

class GlobalListConsoleHeaderHolder(v : View) : RecyclerView.ViewHolder(v), View.OnClickListener {
    private var view : View = v
    override fun onClick(v: View?) {}

    fun bind(viewModel: GlobalListConsoleHeaderHolderViewModel) {
        // The callback can run after the holder has been rebound. The null check skips layouts
        // that have no consoleImageView.
        viewModel.loadConsoleImage { drawable ->
            if (view.findViewById<ImageView>(R.id.consoleImageView) != null) {
                view.findViewById<ImageView>(R.id.consoleImageView).setImageDrawable(drawable)
            }
        }

        view.findViewById<TextView>(R.id.headerLabel).text = viewModel.title
        // This is set on every bind because a reused view keeps the previous console's color.
        view.setBackgroundColor(viewModel.backgroundColor)
    }
}
