/*
 * Feeds an expandable list in which each group is a training Set and its children are the Drills
 * stored in drillsMap under that Set's id. Group and child rows reuse convertView when one is
 * given and are inflated otherwise. They are then filled with text, an optional note and an
 * optional exercise image, and tinted by the Set's type. getChild, getChildrenCount and
 * getChildView all look up the map by the Set at the group position, so every Set in titleList
 * needs an entry in drillsMap or these calls throw.
 */
package com.obrizo.swimin.app.trainings.detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.obrizo.swimin.R
import com.obrizo.swimin.storage.model.domain.Drill
import com.obrizo.swimin.storage.model.domain.Set
import com.bumptech.glide.Glide

/**
 * context is used for inflating rows, resolving colours and starting Glide loads.
 */
class SetsAdapter(
        private val context: Context,
        private val lang: String,
        private val titleList: ArrayList<Set>,
        private val drillsMap: HashMap<Long, ArrayList<Drill>>)
        : BaseExpandableListAdapter() {
        override fun getChild(listPosition: Int, expandedListPosition: Int): Any {

                // The !! throws a NullPointerException when the Set's id has no entry in
                // drillsMap, and an out-of-range expandedListPosition throws an index exception.
                return this.drillsMap[titleList[listPosition].id]!![expandedListPosition]
        }

        override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
                // Ids are plain positions, so they identify a row only while the data is
                // unchanged, which matches hasStableIds returning false.
                return expandedListPosition.toLong()
        }

        override fun getChildView(listPosition: Int, expandedListPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {

                val expandedListItem = getChild(listPosition, expandedListPosition) as Drill
                val set: Set = getGroup(listPosition) as Set
                // A recycled row keeps the texts, visibilities and background from its last bind,
                // which is why every branch below sets each of them explicitly.
                var layout: View? = convertView
                if (layout == null) {
                        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        layout = layoutInflater.inflate(R.layout.listview_training_drill, null)
                }
                val titolo = layout!!.findViewById<TextView>(R.id.listview_training_drill_titolo)
                titolo.text = expandedListItem.name
                val lunghezza = layout.findViewById<TextView>(R.id.listview_training_drill_lunghezza)
                // For example, a distance of 100 is shown as "100 m".
                lunghezza.text = expandedListItem.distance.toString() + " m"
                val ripetizioni = layout.findViewById<TextView>(R.id.listview_training_drill_ripetizioni)
                ripetizioni.text = expandedListItem.repetitions.toString()
                val riposo = layout.findViewById<TextView>(R.id.listview_training_drill_riposo)
                // A null rest is shown as "-" rather than left blank.
                riposo.text = expandedListItem.rest?.toString() ?: "-"
                val note = layout.findViewById<TextView>(R.id.listview_training_drill_note)
                note.text = expandedListItem.note
                // The note is hidden when it is null or empty. Otherwise it is made visible again,
                // undoing a GONE left on a recycled row.
                if (expandedListItem.note == null || expandedListItem.note == "") {
                        note.visibility = View.GONE
                } else {
                        note.visibility = View.VISIBLE
                }
                val gif = layout.findViewById<AppCompatImageView>(R.id.listview_training_drill_gif)
                val gifBackground = layout.findViewById<AppCompatImageView>(R.id.listview_training_drill_gif_background)
                // The image and its background are shown or hidden together. The image is loaded
                // from a fixed remote base path followed by the exercise's icon value.
                if (expandedListItem.exercise?.icon != null) {
                        gif.visibility = View.VISIBLE
                        gifBackground.visibility = View.VISIBLE
                        Glide.with(context)
                                .load("https://www.poolmaker.example/" + expandedListItem.exercise.icon)
                                .centerInside()
                                .into(gif)
                } else {
                        gif.visibility = View.GONE
                        gifBackground.visibility = View.GONE
                }
                // Types 1 to 6 map to colours drill1 to drill6, and any other value, for example 0
                // or 7, falls back to drill1. Child rows use their parent Set's type, so they
                // share the group header's colour.
                when (set.type) {
                        1L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill1))
                        2L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill2))
                        3L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill3))
                        4L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill4))
                        5L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill5))
                        6L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill6))
                        else -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill1))
                }
                return layout
        }

        override fun getChildrenCount(listPosition: Int): Int {

                // This uses the same map lookup as getChild, so a Set with no entry throws here as
                // soon as the list asks for its child count.
                return this.drillsMap[titleList[listPosition].id]!!.size
        }

        override fun getGroup(listPosition: Int): Any {
                return this.titleList[listPosition]
        }

        override fun getGroupCount(): Int {
                return this.titleList.size
        }

        override fun getGroupId(listPosition: Int): Long {
                // The group id is the position, just as with child ids.
                return listPosition.toLong()
        }

        override fun getGroupView(listPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
                val listTitle = getGroup(listPosition) as Set
                var layout: View? = convertView
                if (layout == null) {
                        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                        layout = layoutInflater.inflate(R.layout.listview_training_set, null)
                }

                val titolo = layout!!.findViewById<TextView>(R.id.listview_training_set_titolo)
                titolo.text = listTitle.name
                // This is the same type-to-colour mapping as in getChildView, so a header and its
                // drills stay the same colour.
                when (listTitle.type) {
                        1L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill1))
                        2L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill2))
                        3L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill3))
                        4L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill4))
                        5L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill5))
                        6L -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill6))
                        else -> layout.setBackgroundColor(ContextCompat.getColor(context, R.color.drill1))
                }

                return layout
        }

        /**
         * Returning false tells the list that ids may change when the data changes, which matches
         * ids that are derived from positions.
         */
        override fun hasStableIds(): Boolean {
                return false
        }

        /**
         * Drill rows are reported as not selectable.
         */
        override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
                return false
        }

}
