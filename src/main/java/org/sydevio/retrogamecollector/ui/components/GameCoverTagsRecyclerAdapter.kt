/*
 * Feeds a fixed list of TagView configurations into a RecyclerView, with one TagView-backed holder
 * per row that is rebound as rows scroll.
 */
package org.sydevio.retrogamecollector.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class GameCoverTagsRecyclerAdapter(val context: Context, private val tags: List<TagView.Config>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class TagHolder(private val view: TagView) : RecyclerView.ViewHolder(view), View.OnClickListener {
        override fun onClick(v: View?) {
        }

        fun bind(config:TagView.Config) {
            view.config = config
        }
    }

    override fun onCreateViewHolder(parent:ViewGroup, viewType:Int): RecyclerView.ViewHolder {
        // The view type is ignored and each holder wraps a new TagView built in code from the
        // adapter's context, not inflated from a layout.
        return TagHolder(TagView(this.context))
    }

    /**
     * A holder of any other type is silently left unbound.
     */
    override fun onBindViewHolder(holder:RecyclerView.ViewHolder, position:Int) {
        (holder as? TagHolder)?.bind(this.tags[position])
    }

    override fun getItemCount() = this.tags.size
}
