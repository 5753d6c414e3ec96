/*
 * Displays Tool items in a RecyclerView as cards, each with an icon loaded through Glide from a
 * fixed remote base path plus the tool's icon value, and its name. Tapping a card's button layout
 * navigates to the tools detail destination, passing the tool id in a bundle under the key "id".
 */
package com.obrizo.swimin.app.trainings.detail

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
import com.obrizo.swimin.storage.model.domain.Tool
import com.bumptech.glide.Glide

/**
 * The list is kept by reference and read on every bind and count call, so changes to it appear
 * only after the adapter is notified.
 */
class RelatedToolsAdapter(private val toolsList: ArrayList<Tool>) : RecyclerView.Adapter<RelatedToolsAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.cardview_tools_related, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = toolsList[position]
        holder.bindItems(item)
    }

    override fun getItemCount(): Int {
        return toolsList.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(item: Tool) {
            Glide.with(itemView.context)
                    .load("https://www.poolmaker.example//media/immagini/"+item.icon)
                    .fitCenter()
                    .into(itemView.findViewById<AppCompatImageView>(R.id.tools_cardview_image))
            itemView.findViewById<AppCompatTextView>(R.id.tools_cardview_button_text).text = item.name

            val layoutButton = itemView.findViewById<ConstraintLayout>(R.id.tools_cardview_button_layout)
            // Each bind sets a new listener that replaces the one from the holder's previous item,
            // so a recycled card always opens the tool it currently shows.
            layoutButton.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    val bundle = bundleOf("id" to item.id)
                    itemView.findNavController().navigate(R.id.nav_tools_detail, bundle)
                }

            })
        }

    }
}
