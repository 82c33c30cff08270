/*
 * Function grid adapter. setList copies the entries into the adapter's own list and redraws. Each
 * bind sets the label, loads the icon with Glide over a placeholder, and sends taps to the
 * listener with the position, the entry and its name.
 */
package com.tellebex.pdfys.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tellebex.pdfys.Bean.HomeIndexBean
import com.tellebex.pdfys.R

/** The grid of function tiles: an icon and the function's label. */
class HomeFunctionAdapter : RecyclerView.Adapter<HomeFunctionAdapter.Holder>() {
    interface OnItemClickListener {
        fun onItemClick(pos: Int, item: HomeIndexBean.IndexBean, data: String)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Owned by the adapter; setList copies into it, so later changes to the caller's list do not
     * show.
     */
    private val list = arrayListOf<HomeIndexBean.IndexBean>()
    private var listener: OnItemClickListener? = null

    /**
     * Clears before adding, so repeated calls replace the tiles instead of appending to them.
     */
    fun setList(items: List<HomeIndexBean.IndexBean>) {
        list.clear()
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_function, parent, false))

    /**
     * Looks the child views up on each bind, because the holder keeps no references.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.item_name).text = item.name
        // The placeholder shows while loading. Glide.with(itemView) ties the request to the view's
        // lifecycle.
        Glide.with(holder.itemView).load(item.icon).placeholder(R.drawable.image)
            .into(holder.itemView.findViewById<ImageView>(R.id.item_icon))
        // The third argument repeats the label; Home3Fragment routes on it through
        // Home1Fragment.initClick.
        holder.itemView.setOnClickListener { listener?.onItemClick(position, item, item.name) }
    }

    override fun getItemCount() = list.size
}
