/*
 * Shows a list of Target items as cards and passes taps back to the caller through onItemClick.
 * onCreateViewHolder inflates each card, and onBindViewHolder hands the item at that position to
 * ViewHolder.bindItems. bindItems colours the card by whether the target's id is in
 * chosenTargetsList and gives the title a gradient chosen by the target's code. Both lists are
 * stored as given, so later changes to them appear only after the caller notifies the adapter.
 */
package com.obrizo.swimin.app.targets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.PreferenceHelper
import com.obrizo.swimin.storage.model.domain.Target

class TargetsAdapter(private val targetsList: ArrayList<Target>, private val chosenTargetsList: ArrayList<Long>) : RecyclerView.Adapter<TargetsAdapter.ViewHolder>() {

    /**
     * Called with the tapped target and its adapter position; while it is null, taps do nothing.
     */
    var onItemClick: ((Target, Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cardview_targets, parent, false))
    }

    /**
     * The position is always below getItemCount, so it indexes targetsList safely as long as the
     * list has not changed without a notify.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bindItems(targetsList[position])

    override fun getItemCount(): Int = targetsList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val lang: String?

        init {
            // Read once, when the holder is created, not on each bind.
            lang = PreferenceHelper(itemView.context).getLang()
            // The listener is set once per holder rather than in bindItems, so a recycled holder
            // keeps a single listener that finds its item from adapterPosition at click time.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // adapterPosition is NO_POSITION (-1) once the row is removed but a click is
                    // still pending; such a click is ignored.
                    if (adapterPosition != RecyclerView.NO_POSITION) onItemClick?.invoke(targetsList[adapterPosition], adapterPosition)
                }
            }
            )
        }

        fun bindItems(item: Target) {
            // contains scans the chosen ids one by one; for example, with chosen ids [3, 7], an
            // item with id 7 gets dark blue. Both branches set a colour because holders are
            // reused, so a colour left from an earlier chosen row would otherwise remain.
            if (chosenTargetsList.contains(item.id)) {
                itemView.findViewById<AppCompatImageView>(R.id.targets_cardview_background).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.darkBlue))
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.targets_cardview_background).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.white))
            }

            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_tipologia).text = item.name
            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_abstract).text = item.abstract


            //Get design attributes...
            item.let{
                // A null code, or a code other than the six below, leaves the title's background
                // as it is.
                it.code?.let { code ->
                    when (code) {
                        "endurance" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_tipologia).background = itemView.context!!.resources.getDrawable(R.drawable.gradient_circle_endurance, null)
                        }
                        "speed" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_tipologia).background = itemView.context!!.resources.getDrawable(R.drawable.gradient_circle_speed, null)
                        }
                        "feel" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_tipologia).background = itemView.context!!.resources.getDrawable(R.drawable.gradient_circle_feel, null)
                        }
                        "burn" ->
                            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_tipologia).background = itemView.context!!.resources.getDrawable(R.drawable.gradient_circle_burn, null)

                        "learn" ->
                            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_tipologia).background = itemView.context!!.resources.getDrawable(R.drawable.gradient_circle_learn, null)
                        "improve" ->
                            itemView.findViewById<AppCompatTextView>(R.id.targets_cardview_tipologia).background = itemView.context!!.resources.getDrawable(R.drawable.gradient_circle_improve, null)
                    }
                }
            }
        }

    }
}
