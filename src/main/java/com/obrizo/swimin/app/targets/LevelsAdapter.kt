/*
 * Shows Level items as cards and marks the one whose id equals chosenLevel with a dark blue
 * background and white text, while the others get white backgrounds and dark blue text. A tap on a
 * card calls onItemClick with the level and its position. changeLevel only stores the new id, so a
 * card shows the change the next time it is bound.
 */
package com.obrizo.swimin.app.targets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.PreferenceHelper
import com.obrizo.swimin.storage.model.domain.Level
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class LevelsAdapter(val levelsList: ArrayList<Level>, private var chosenLevel: Long) : RecyclerView.Adapter<LevelsAdapter.ViewHolder>() {

    /**
     * Stays null until the caller sets it, and taps do nothing while it is null.
     */
    var onItemClick: ((Level, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.cardview_levels,
            parent,
            false
        )
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(levelsList[position])
    }

    override fun getItemCount(): Int {
        return levelsList.size
    }

    fun changeLevel(level: Long) {
        chosenLevel = level
    }

    /**
     * Inner so the holder can read the adapter's levelsList, chosenLevel and onItemClick.
     */
    inner class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Read once per holder; the rows don't use it.
         */
        private val lang = PreferenceHelper(view.context).getLang()

        init {
            // Added once per holder, not per bind, so the tapped level is looked up by the current
            // adapterPosition rather than captured.
            itemView.setOnClickListener(
                {
                    // adapterPosition is NO_POSITION (-1) while the row is being removed, and such
                    // a tap is ignored.
                    if (onItemClick != null && adapterPosition != RecyclerView.NO_POSITION) {
                        onItemClick?.invoke(levelsList[adapterPosition], adapterPosition)
                    }
            })
        }

        fun bindItems(item: Level) {
            // A level with a null id is never marked, since chosenLevel can't be null. For
            // example, with chosenLevel 3, a level with id 3 takes the else branch and gets the
            // dark blue background.
            if (item.id == null || item.id != chosenLevel) {
                itemView.findViewById<AppCompatTextView>(R.id.levels_cardview_button)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.white
                        )
                    )
                itemView.findViewById<AppCompatTextView>(R.id.levels_cardview_button).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.darkBlue
                    )
                )
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.levels_cardview_button)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.darkBlue
                        )
                    )
                itemView.findViewById<AppCompatTextView>(R.id.levels_cardview_button).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.white
                    )
                )
            }

            // The name is set on every bind, so a recycled card never keeps the name of another
            // level.
            itemView.findViewById<AppCompatTextView>(R.id.levels_cardview_button).text = item.name

            // The icon value is appended to a fixed base address, then the image is fitted inside
            // the view and cropped to a circle.
            Glide.with(itemView.context)
                .load("https://www.media-host.example/" + item.icon)
                .centerInside()
                .circleCrop()
                .into(itemView.findViewById<CircleImageView>(R.id.levels_cardview_image))

        }
    }
}
