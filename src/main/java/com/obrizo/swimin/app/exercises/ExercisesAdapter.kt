/*
 * Shows a list of Exercise items as cards in a RecyclerView, alternating between two card layouts
 * by position. getItemViewType gives each position a type, onCreateViewHolder inflates the normal
 * or mirrored card for that type, and onBindViewHolder hands the item at the position to the
 * holder. The holder loads the icon with Glide, fills in the title and subtitle, and wires the
 * card's button to navigate to the exercise detail destination.
 */
package com.obrizo.swimin.app.exercises

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.storage.model.domain.Exercise
import com.bumptech.glide.Glide

class ExercisesAdapter(private val exercisesList: ArrayList<Exercise>) :
    RecyclerView.Adapter<ExercisesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looks up every view by id on each bind, so the same code fills both the normal and the
         * mirrored layout, provided both use the same ids.
         */
        fun bindItems(item: Exercise) {

            // The image address is a fixed base with item.icon appended, and centerInside scales
            // the image to fit without cropping.
            Glide.with(itemView.context)
                .load("https://www.media.example/" + item.icon)
                .centerInside()
                .into(itemView.findViewById<AppCompatImageView>(R.id.exercises_cardview_gif))

            itemView.findViewById<AppCompatTextView>(R.id.exercises_cardview_titolo).text = item.name
            itemView.findViewById<AppCompatTextView>(R.id.exercises_cardview_sottotitolo).text = item.abstract
            itemView.findViewById<ConstraintLayout>(R.id.exercises_cardview_button_scopri).setOnClickListener {
                // Passes the exercise id in the arguments under the key "id".
                itemView.findNavController().navigate(R.id.nav_exercises_detail, bundleOf("id" to item.id))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val holder : ViewHolder
        // viewType comes from getItemViewType: 0 gets the normal card, 1 the mirrored one, and any
        // other value falls back to the normal card. Inflating with attachToRoot false leaves
        // attaching to the RecyclerView.
        when (viewType) {
            0 -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cardview_exercises, parent, false)
                holder = ViewHolder(v)
            }
            1 -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cardview_exercises_mirror, parent, false)
                holder = ViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cardview_exercises, parent, false)
                holder = ViewHolder(v)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(exercisesList[position])
    }

    override fun getItemCount(): Int {
        return exercisesList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Even positions give 0 and odd give 1, so position 4 gets the normal card and 5 the
        // mirrored one.
        return position % 2
    }
}
