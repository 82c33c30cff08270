/*
 * Shows a list of FormatBean names, one text row each, with no click handling.
 */
package com.tellebex.pdfys.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellebex.pdfys.Bean.FormatBean
import com.tellebex.pdfys.R

/** The output formats that a screen offers, one label each. */
class FormatAdapter : RecyclerView.Adapter<FormatAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Replaced by setList; the caller's list is kept, not copied.
     */
    private var list: List<FormatBean> = emptyList()

    /**
     * Sets the data only; the rows that show follow RecyclerView's next layout or notification.
     */
    fun setList(items: List<FormatBean>) {
        list = items
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_format, parent, false))

    /**
     * The root of item_format must be a TextView, or this cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        (holder.itemView as TextView).text = list[position].name
    }

    override fun getItemCount() = list.size
}
