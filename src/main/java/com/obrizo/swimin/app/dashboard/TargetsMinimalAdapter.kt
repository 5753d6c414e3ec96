package com.obrizo.swimin.app.dashboard

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.storage.model.domain.Target

/**
 * Horizontal strip of target chips; the chip whose code equals filterCode is highlighted. The list
 * is held by reference, so changes to it or to the filter show only after a notify call.
 */
class TargetsMinimalAdapter(private val targetsList: ArrayList<Target>, private var filterCode: String) : RecyclerView.Adapter<TargetsMinimalAdapter.ViewHolder>() {

    /**
     * Stays null until setOnItemClick is called.
     */
    private var itemClickListener: ((Target, Int) -> Unit)? = null

    /**
     * Receives the tapped target and its adapter position; until it is set, clicks are ignored.
     */
    fun setOnItemClick(listener: (Target, Int) -> Unit) {
        itemClickListener = listener
    }

    /**
     * Changes the highlighted code; the caller must notify the adapter to redraw the chips.
     */
    fun changeFilter(code: String) {
        filterCode = code
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are kept.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cardview_targets_minimal, parent, false))
    }

    /**
     * Reads the shared list directly, so its size must match what the adapter was last notified
     * of, or this index can fall outside it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindItems(targetsList[position])

    override fun getItemCount(): Int = targetsList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setOnClickListener {
                // A row already removed has no position, and the click is dropped.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The position is looked up in the list at tap time, so a list changed without
                    // a notify can hand the listener a different target.
                    itemClickListener?.invoke(targetsList[adapterPosition], adapterPosition)
                }
            }
        }

        fun bindItems(item: Target) {
            val name = itemView.findViewById<AppCompatTextView>(R.id.targets_minimal_name)
            val icon = itemView.findViewById<AppCompatImageView>(R.id.targets_minimal_icon)

            // A null name is shown as empty text, so a recycled row never keeps the previous
            // target's name.
            name.text = item.name ?: ""

            // Both branches set every attribute because holders are recycled; the chosen chip is
            // bold and in the primary colour, the others are dimmed.
            if (item.code != null && item.code == filterCode) {
                name.setTypeface(null, Typeface.BOLD)
                name.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
                itemView.alpha = 1f
            } else {
                name.setTypeface(null, Typeface.NORMAL)
                name.setTextColor(ContextCompat.getColor(itemView.context, R.color.darkBlue))
                // With no filter every chip is shown at full strength.
                itemView.alpha = if (filterCode == "" || filterCode == "all") 1f else 0.5f
            }

            // Each known code maps to its own gradient circle; any other code clears the badge, so
            // a recycled row does not keep the previous target's colour.
            when (item.code) {
                "endurance" -> icon.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.gradient_circle_endurance, null))
                "burn" -> icon.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.gradient_circle_burn, null))
                "feel" -> icon.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.gradient_circle_feel, null))
                "learn" -> icon.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.gradient_circle_learn, null))
                "speed" -> icon.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.gradient_circle_speed, null))
                "improve" -> icon.setImageDrawable(itemView.context.resources.getDrawable(R.drawable.gradient_circle_improve, null))
                else -> icon.setImageDrawable(null)
            }
        }
    }
}
