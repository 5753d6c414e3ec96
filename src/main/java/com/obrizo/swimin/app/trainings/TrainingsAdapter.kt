/*
 * Shows a list of trainings as RecyclerView cards, using one of two card layouts chosen by
 * fromRelated. Each bind fills the card's text and images from its Training, picking level and
 * target names whose code matches the stored language. It also starts a background fetch of the
 * swim list to set the heart icon. Click handlers on the card open the detail screen, toggle swim
 * list membership, or download and open a PDF. Work off the main thread runs in GlobalScope, and
 * every view update goes back through runOnUiThread, so the card's context must be an
 * AppCompatActivity.
 */
package com.obrizo.swimin.app.trainings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.obrizo.swimin.storage.model.domain.Training
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.cardview_trainings.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The list is held by reference and getItemCount reads its size each time, so changes to
 * trainingsList appear only after the usual RecyclerView notify calls.
 */
class TrainingsAdapter(private val trainingsList: ArrayList<Training>, private val fromRelated: Boolean = false) : RecyclerView.Adapter<TrainingsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Both layouts are bound by the same bindItems, which reads the same view ids from either
        // one.
        val v = if(!fromRelated){
            LayoutInflater.from(parent.context).inflate(R.layout.cardview_trainings, parent, false)
        }  else{
            LayoutInflater.from(parent.context).inflate(R.layout.cardview_trainings_related, parent, false)
        }
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes straight into trainingsList, so it must be below the list's current
        // size.
        val item = trainingsList[position]
        holder.bindItems(item)
    }

    override fun getItemCount() = trainingsList.size


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Read once when the holder is created, so holders made before a language change keep
         * matching the old code.
         */
        private val lang: String? = PreferenceHelper(itemView.context).getLang()

        /** The id of the training this row shows now. */
        private var shownId: Long? = null

        /**
         * Called on every bind, including when a recycled holder gets a new training. Setting
         * shownId first lets swim list results from an earlier bind be dropped. Every listener
         * below is replaced on each bind and captures this item.
         */
        fun bindItems(item: Training) {
            shownId = item.id

            Glide.with(itemView.context)
                .load("https://www.media-host.example/" + "/media/immagini/" + item.icon)
                .centerCrop()
                .into(itemView.trainings_cardview_image)

            //set generic infos
            itemView.trainings_cardview_titolo.text = item.name
            // For example, a time of 45 minutes followed by the suffix string gives "45" plus that
            // suffix, such as "45 min"; a training without a time shows none.
            itemView.trainings_cardview_durataText.text = item.time?.min?.let { it.toString() + itemView.context.resources.getString(R.string.suffix_min) } ?: ""

            // The last entry whose code matches lang wins. If no entry matches, the text stays
            // empty.
            itemView.trainings_cardview_livelloText.text = ""
            item.level?.names?.forEach {
                if(it.code != null && it.code == lang){
                    itemView.trainings_cardview_livelloText.text = it.text
                }
            }
            // Cleared before the loop because a recycled holder would otherwise keep the previous
            // training's target text when no name matches lang.
            itemView.trainings_cardview_tipologia.text = ""
            item.target?.names?.forEach {
                if(it.code != null && it.code == lang){
                    itemView.trainings_cardview_tipologia.text = it.text
                }
            }
            // The rating is shown as its plain toString form, with no formatting.
            itemView.trainings_cardview_punteggioText.text = item.rating.toString()
            // A training without a coach sets the text to null, which leaves the field empty.
            itemView.trainings_cardview_coachText.text = item.coach?.name

            // The gradient below is set only for the six known target codes. For any other code,
            // or a null target, the background left by the previous binding stays in place.
            Glide.with(itemView.context)
                .load("https://www.media-host.example/" + "/media/files/avatars/" + item.coach?.icon)
                .fitCenter()
                .into(itemView.trainings_cardview_coachIcon)

            //set circle background gradient
            when(item.target?.code){
                "endurance" -> itemView.trainings_cardview_tipologia.background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_endurance, null)
                "burn" -> itemView.trainings_cardview_tipologia.background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_burn, null)
                "feel" -> itemView.trainings_cardview_tipologia.background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_feel, null)
                "learn" -> itemView.trainings_cardview_tipologia.background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_learn, null)
                "speed" -> itemView.trainings_cardview_tipologia.background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_speed, null)
                "improve" -> itemView.trainings_cardview_tipologia.background = itemView.context.resources.getDrawable(R.drawable.gradient_circle_improve, null)
            }

            // The swim list is fetched off the main thread, and the heart icon is then set on the
            // UI thread, unless the row has been bound to another training meanwhile. This
            // requires the item context to be an AppCompatActivity.
            GlobalScope.launch {
                // A new ApiRequestHelper is built for each call. Membership is then tested with
                // the training's id.
                val swimIdsList = ApiRequestHelper(itemView.context).getSwimListIds()

                //Check if training is present in swimList
                if(!swimIdsList.contains(item.id)){
                    (itemView.context as AppCompatActivity).runOnUiThread {
                        // Example: a row bound to id 7 is scrolled away and rebound to id 12
                        // before this fetch returns, so shownId is 12, not 7, and the stale icon
                        // update is skipped.
                        if (shownId != item.id) return@runOnUiThread
                        itemView.trainings_cardview_buttonHeart.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_training_heart_empty))
                    }
                }else{
                    (itemView.context as AppCompatActivity).runOnUiThread{
                        if (shownId != item.id) return@runOnUiThread
                        itemView.trainings_cardview_buttonHeart.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_training_heart))
                    }
                }
            }

            // The detail screen gets the training id under the key "id", which may be null.
            itemView.trainings_cardview_mainLayout.setOnClickListener {
                val bundle = bundleOf(
                    "id" to item.id
                )
                itemView.findNavController().navigate(R.id.nav_trainings_detail, bundle)
            }

            // The swim list is read before addToSwimList is called. Whether the id was in that
            // earlier list decides if a success means it was added (filled heart) or removed
            // (empty heart). A null id is sent as -1.
            itemView.trainings_cardview_buttonHeart.setOnClickListener {
                GlobalScope.launch {
                    val oldSwimIdsList = ApiRequestHelper(itemView.context).getSwimListIds()

                    //Add or remove from swimlist
                    val result = ApiRequestHelper(itemView.context).addToSwimList(item.id ?: -1L)

                    if (!oldSwimIdsList.contains(item.id)){
                        // result.first reports success. On failure, result.second picks the
                        // message shown below.
                        if(result.first){
                            (itemView.context as AppCompatActivity).runOnUiThread{
                                itemView.trainings_cardview_buttonHeart.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_training_heart))
                                Toast.makeText(itemView.context, itemView.context.getString(R.string.alert_swimlist_add),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                        else {
                            (itemView.context as AppCompatActivity).runOnUiThread {
                                // When result.second equals "active", the user_not_active message
                                // is shown. Any other value shows the generic update_error.
                                Toast.makeText(itemView.context,
                                    if (result.second == "active")
                                        itemView.context.getString(R.string.user_not_active) else itemView.context.getString(
                                        R.string.update_error
                                    ),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                    }else{
                        // The same success and failure handling as above, but for removal: success
                        // shows the empty heart and the remove message.
                        if(result.first){
                            (itemView.context as AppCompatActivity).runOnUiThread{
                                itemView.trainings_cardview_buttonHeart.setImageDrawable(itemView.context.getDrawable(R.drawable.ic_training_heart_empty))
                                Toast.makeText(itemView.context, itemView.context.getString(R.string.alert_swimlist_remove),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                        else {
                            (itemView.context as AppCompatActivity).runOnUiThread {
                                Toast.makeText(itemView.context,
                                    if (result.second == "active")
                                        itemView.context.getString(R.string.user_not_active) else itemView.context.getString(
                                        R.string.update_error
                                    ),
                                    Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }

            // Shows the activity's progress bar and makes the window ignore touches while the PDF
            // is fetched. Each outcome below hides the bar and clears the flag again.
            itemView.trainings_cardview_buttonDownload.setOnClickListener {
                Toast.makeText(itemView.context, R.string.toast_download_started, Toast.LENGTH_LONG).show()

                (itemView.context as AppCompatActivity).findViewById<ProgressBar>(R.id.progress_bar).visibility =
                    View.VISIBLE
                (itemView.context as AppCompatActivity).window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )

                GlobalScope.launch {
                    // A missing printURL is passed on as an empty string. Uri.EMPTY coming back
                    // marks a failed download.
                    val uri = ApiRequestHelper(itemView.context).printTraining(item.printURL ?: "")

                    if (uri != Uri.EMPTY) {
                        val pdfIntent = Intent(Intent.ACTION_VIEW)
                        // The URI is set both as an extra and as the intent data, typed as
                        // application/pdf. The grant flags give the viewer permission to read and
                        // write the file.
                        pdfIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        pdfIntent.setDataAndType(uri, "application/pdf")
                        pdfIntent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        // The progress bar is hidden and touches are restored before the viewer is
                        // started, so the screen is usable again even if startActivity throws.
                        try {
                            (itemView.context as AppCompatActivity).runOnUiThread {
                                (itemView.context as AppCompatActivity).findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                    View.GONE
                                (itemView.context as AppCompatActivity).window.clearFlags(
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                )
                            }
                            // Throws ActivityNotFoundException when no installed app can handle
                            // the PDF intent, which leads to the warning dialog below.
                            itemView.context.startActivity(pdfIntent)
                        } catch (e: ActivityNotFoundException) {
                            // dialogs must be shown from the UI thread
                            (itemView.context as AppCompatActivity).runOnUiThread {
                                // The dialog has a single OK button with no action, so it simply
                                // closes.
                                MaterialAlertDialogBuilder(itemView.context, R.style.AppTheme_AlertDialog)
                                    .setTitle(R.string.alert_title_warning)
                                    .setMessage(R.string.alert_no_pdf_app)
                                    .setPositiveButton(R.string.alert_ok, null).show()
                            }
                        }
                    } else {
                        (itemView.context as AppCompatActivity).runOnUiThread {
                            (itemView.context as AppCompatActivity).findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                View.GONE
                            (itemView.context as AppCompatActivity).window.clearFlags(
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            )
                            // Reached only when the download returned Uri.EMPTY, after the
                            // progress bar is hidden and touch input is restored.
                            Toast.makeText(
                                itemView.context, itemView.context?.getString(R.string.alert_error_download),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }
}
