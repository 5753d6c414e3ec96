/*
 * Shows a list of Social items as cards in a RecyclerView. Each card has a Glide-loaded image,
 * title, author and date, and opens the item's link when tapped. The adapter inflates
 * cardview_social for each new holder. On bind, it reads the item at that position from the list
 * it was given and passes it to the holder, which fills in the views.
 */
package com.obrizo.swimin.app.social

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.storage.model.domain.Social
import com.bumptech.glide.Glide
import java.util.ArrayList

class SocialAdapter(private val socialList: ArrayList<Social>) :
    RecyclerView.Adapter<SocialAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.cardview_social, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val social: Social = socialList[position]
        holder.bindItems(social)
    }

    override fun getItemCount(): Int {
        // The count comes from the list passed to the constructor, which the adapter holds by
        // reference.
        return socialList.size
    }

    //the class is holding the views of a single social card
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up and the click listener is replaced on every bind, so a recycled card
         * opens the link of the item it now shows.
         */
        fun bindItems(item: Social) {
            // The placeholder drawable shows until the image at item.image has loaded.
            Glide.with(itemView.context).load(item.image).centerCrop().fitCenter()
                .placeholder(R.drawable.logo_arena_swim)
                .into(itemView.findViewById<AppCompatImageView>(R.id.cardview_social_image))
            itemView.findViewById<AppCompatTextView>(R.id.cardview_social_testo).text = item.title
            itemView.findViewById<AppCompatTextView>(R.id.cardview_social_author).text =
                item.author
            itemView.findViewById<AppCompatTextView>(R.id.cardview_social_date).text = item.date

            itemView.findViewById<ConstraintLayout>(R.id.cardview_social_main_layout)
                .setOnClickListener {
                    // ACTION_VIEW lets the system pick an app that can handle the parsed link.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                    itemView.context.startActivity(browserIntent)
                }
        }
    }
}
