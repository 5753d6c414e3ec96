/*
 * Shows a list of Training items as rows, each filled by ViewHolder.bindItems from one list entry.
 * The adapter keeps the list passed to it and reads it on each bind, and its size sets the row
 * count. Each bind sets the name, the minutes, the level and target names in the language read
 * from PreferenceHelper, and the coach name. It also loads or clears the coach avatar with Glide
 * and sets a click listener that opens the training detail screen with the training id.
 */
package com.obrizo.swimin.app.swimlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.PreferenceHelper
import com.obrizo.swimin.storage.model.domain.Training
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView

class SwimListAdapter(private val swimList: ArrayList<Training>) : RecyclerView.Adapter<SwimListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.listview_swimlist,
            parent,
            false
        )
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(swimList[position])
    }

    override fun getItemCount(): Int {
        return swimList.size
    }

    //the class is holding the list view
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Read once when the holder is created, so a holder already made keeps this code even if
         * the preference later changes.
         */
        private val lang = PreferenceHelper(view.context).getLang()

        fun bindItems(item: Training) {
            // Title
            itemView.findViewById<AppCompatTextView>(R.id.listview_swimlist_titolo).text = item.name

            // Time
            val time = item.time?.min?.let { it.toString() + " " + itemView.context.resources.getString(R.string.suffix_min) } ?: ""
            // For example, min 45 gives "45 " followed by the min suffix string; a null time or
            // null min gives an empty string.
            itemView.findViewById<AppCompatTextView>(R.id.listview_swimlist_tempo).text = time

            // Level
            itemView.findViewById<AppCompatTextView>(R.id.listview_swimlist_livello).text = ""
            // The reset above clears text a recycled holder kept from the training it showed
            // before.
            if (item.level?.names != null) {
                // Every name whose code matches is written, so with duplicates the last match
                // wins; with no match the view stays empty.
                for (l in item.level.names) {
                    if (l.code != null) {
                        // The code must equal the stored language exactly, case included, for the
                        // name to be shown.
                        if (l.code.equals(lang)) {
                            itemView.findViewById<AppCompatTextView>(R.id.listview_swimlist_livello).text = l.text
                        }
                    }
                }
            }

            // Target
            itemView.findViewById<AppCompatTextView>(R.id.listview_swimlist_obiettivo).text = ""
            if (item.target?.names != null) {
                // As with level: the last matching name wins, and no match leaves it empty.
                for (t in item.target.names) {
                    if (t.code != null) {
                        if (t.code.equals(lang)) {
                            itemView.findViewById<AppCompatTextView>(R.id.listview_swimlist_obiettivo).text = t.text
                        }
                    }
                }
            }

            // Coach name
            itemView.findViewById<AppCompatTextView>(R.id.listview_swimlist_coachName).text = item.coach?.name

            // Coach icon
            if (item.coach?.icon != null)  {
                // The avatar address is a fixed base with the coach icon value appended.
                Glide.with(itemView.context)
                    .load("https://www.media-host.example//media/files/avatars/" + item.coach.icon)
                    .fitCenter()
                    .into(itemView.findViewById<CircleImageView>(R.id.listview_swimlist_coachIcon))
            } else {
                // With no icon the row shows none, not the avatar of a training it showed before.
                Glide.with(itemView.context).clear(itemView.findViewById<CircleImageView>(R.id.listview_swimlist_coachIcon))
            }

            // Set again on every bind, replacing the previous listener, so a tap uses the training
            // this holder shows now.
            itemView.findViewById<LinearLayout>(R.id.listview_swimlist_mainLayout).setOnClickListener {
                val bundle = bundleOf(
                    "id" to item.id
                )
                // The detail destination gets the training id under the key "id"; a null id is put
                // in the bundle as null.
                itemView.findNavController().navigate(
                    R.id.nav_trainings_detail,
                    bundle
                )
            }

        }
    }
}
