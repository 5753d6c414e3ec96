/*
 * Displays a list of targets in a RecyclerView, each row showing the target's name, how many
 * trainings it has, a singular or plural label for that count, and a coloured circle chosen by the
 * target's code. The adapter keeps the list it was given and reads from it directly. RecyclerView
 * calls onCreateViewHolder to inflate a row, then onBindViewHolder, which hands the pair at that
 * position to ViewHolder.bindItems to fill the row's views.
 */
package com.obrizo.swimin.app.tools.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.storage.model.domain.Target

/**
 * Each pair is a target and the count shown beside it; rows appear in list order.
 */
class ToolsDetailTargetAdapter(private val targetsList: ArrayList<Pair<Target, Int>>) : RecyclerView.Adapter<ToolsDetailTargetAdapter.ViewHolder>() {

    // Metodo che crea una nuova View per ogni elemento della lista
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row to itself; passing parent still
        // gives the row proper layout params.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.listview_targets, parent, false)
        return ViewHolder(v)
    }

    // Metodo che associa un valore della lista alla ViewHolder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView only asks for positions below getItemCount, so the index stays within the
        // list.
        val itemTarget = targetsList[position]
        holder.bindItems(itemTarget)
    }

    // Metodo che restituisce il numero di elementi che devono comparire nella lista
    override fun getItemCount(): Int {
        return targetsList.size
    }



    // Classe che estende la RecyclerView.ViewHolder e che ha il compito di estrarre
    // dall'item_layout i widget e popolarli con i valori del modello View
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Every view is looked up with findViewById on each bind, so each field is rewritten
         * whenever a recycled row shows a new item.
         */
        fun bindItems(item: Pair<Target, Int>) {

            // ================================================= //
            //                     TARGETS                       //
            // ================================================= //

                itemView.findViewById<AppCompatTextView>(R.id.targets_listview_count).text = item.second.toString()
                // Only a count of exactly 1 takes the singular label; 0 shows "0" with the plural,
                // and so does 5.
                if(item.second==1){
                    itemView.findViewById<AppCompatTextView>(R.id.targets_listview_allenamento).text = itemView.context.resources.getString(R.string.training_singular)
                }else{
                    itemView.findViewById<AppCompatTextView>(R.id.targets_listview_allenamento).text = itemView.context.resources.getString(R.string.training_plural)
                }

                // A null name is shown as an empty string, so the row never keeps the text of an
                // item bound to it earlier.
                itemView.findViewById<AppCompatTextView>(R.id.targets_listview_name).text = item.first.name ?: ""
                // A null code, or any code other than the six below, leaves the circle's
                // background as it already is.
                if(item.first.code!=null){
                    when (item.first.code){
                        "endurance" -> {
                            // The null argument means the drawable is loaded without a theme.
                            itemView.findViewById<AppCompatTextView>(R.id.targets_listview_tipologia).background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_endurance, null)
                        }
                        "speed" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_listview_tipologia).background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_speed, null)
                        }
                        "improve" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_listview_tipologia).background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_improve, null)
                        }
                        "learn" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_listview_tipologia).background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_learn, null)
                        }
                        "feel" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_listview_tipologia).background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_feel, null)
                        }
                        "burn" -> {
                            itemView.findViewById<AppCompatTextView>(R.id.targets_listview_tipologia).background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_burn, null)
                        }
                    }
                }


        }



    } // Chiusura ViewHolder



}
