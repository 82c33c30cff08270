/*
 * Picture grid for feedback. It shows the attached paths plus one trailing "add" slot while there
 * are fewer than max. Clicks on any slot, the add slot included, go to the listener with their
 * position, and the caller decides what a tap means. The adapter writes into the list that the
 * caller passed in.
 */
package com.tellebex.pdfys.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tellebex.pdfys.R

/** The attached pictures, plus one "add" slot while there are fewer than max. */
class FeedbackAdapter(private val context: Context, private val list: ArrayList<String>, private val max: Int) :
    RecyclerView.Adapter<FeedbackAdapter.Holder>() {
    interface OnItemClickListener {
        fun onClick(view: View?, position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Null until set; taps before then do nothing.
     */
    private var listener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * A path beyond max is dropped silently, but notifyDataSetChanged still runs.
     */
    fun addData(path: String) {
        // Changes the caller's own list, so both sides see the new path.
        if (list.size < max) list.add(path)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_feedback, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val image = holder.itemView.findViewById<ImageView>(R.id.feedback_img)
        // The add slot is the position right after the last picture: with max 3 and 2 paths, the
        // count is 3 and position 2 is the add slot.
        val add = position == list.size
        holder.itemView.findViewById<TextView>(R.id.feedback_add).visibility = if (add) View.VISIBLE else View.GONE
        // Clears the image on the add slot, because a recycled holder could still show an old
        // picture.
        if (add) image.setImageDrawable(null) else Glide.with(context).load(list[position]).into(image)
        // Reports the bound position; positions below list.size are pictures, and list.size is the
        // add slot.
        holder.itemView.setOnClickListener { listener?.onClick(it, position) }
    }

    /**
     * With max 3: 0, 1 or 2 paths give 1, 2 or 3 items; with 3 paths there are 3 items and no add
     * slot.
     */
    override fun getItemCount() = if (list.size < max) list.size + 1 else list.size
}
