/*
 * Shows one swim training, fetched by the "id" fragment argument, and lets the user toggle it in
 * their swim list, download its PDF and open related help screens. onCreateView registers
 * observers on the view model's training and relatedTools data, then starts a background coroutine
 * that fetches the training, pushes it into the view model and sets the heart button's state. The
 * training observer fills the header, the HTML abstract, the images, the coach row and the
 * expandable sets list. onViewCreated wires the buttons, and each one runs its network call on a
 * coroutine that hops back to the UI thread. Every hop checks that the view still exists before
 * touching it.
 */
package com.obrizo.swimin.app.trainings.detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.app.trainings.TrainingsViewModel
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.CustomHtmlImageGetter
import com.obrizo.swimin.helpers.PreferenceHelper
import com.obrizo.swimin.storage.model.domain.Drill
import com.obrizo.swimin.storage.model.domain.Set
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The fragment holds no fields of its own beyond the view model, so all screen state lives in the
 * views and in trainingsViewModel.
 */
class TrainingsDetailFragment : Fragment() {

    /**
     * The view model is scoped to this fragment, so its training and relatedTools data are dropped
     * when the fragment is destroyed.
     */
    private val trainingsViewModel: TrainingsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment is registered for options-menu callbacks before any view work starts.
        setHasOptionsMenu(true)

        val preferences = PreferenceHelper(activity)
        // lang selects which localized entry of each multi-language name list is shown, and it is
        // also passed to the sets adapter.
        val lang = preferences.getLang()

        // Observers bound to viewLifecycleOwner only fire once the view lifecycle is started,
        // which happens after this method has returned the inflated view, so requireView() inside
        // the lambda resolves.
        trainingsViewModel.training.observe(this.viewLifecycleOwner, { item ->
            requireView().findViewById<TextView>(R.id.trainings_detail_title).text = item.name

            // Each target name whose code equals lang is written. If several match, the last one
            // wins; if none match, the views keep their layout text.
            item.target?.names?.forEach {
                if (it.code != null && it.code == lang) {
                    var targetValue = it.text
                    // The same localized target text fills both the type badge and the target
                    // field.
                    requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_tipologia).text =
                        targetValue
                    requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_text_target).text =
                        targetValue
                }
            }

            item.level?.names?.forEach {
                // The level uses the same rule as the target names: the last entry whose code
                // matches lang wins, and with no match nothing is written.
                if (it.code != null && it.code == lang) requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_text_level).text =
                    it.text
            }

            // The string is built even when min is null, but it is only written when min is
            // present. For example, min 45 gives "45" plus a space and the minutes suffix.
            val time: String = item.time?.min.toString() + " " + getString(R.string.suffix_min)
            if (item.time?.min != null)
                requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_text_duration).text = time

            // The rating is written as its toString() form, and the field keeps its layout value
            // when rating is null.
            item.rating.let {
                if (item.rating != null) {
                    requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_text_rating).text =
                        item.rating.toString()
                }
            }

            // The target code chooses the badge gradient. Codes not listed here, or a null target,
            // leave the badge background unchanged.
            when (item.target?.code) {
                "endurance" -> requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_tipologia).background =
                    (activity as AppCompatActivity).resources.getDrawable(
                        R.drawable.gradient_circle_endurance, null
                    )
                "burn" -> requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_tipologia).background =
                    (activity as AppCompatActivity).resources.getDrawable(
                        R.drawable.gradient_circle_burn, null
                    )
                "feel" -> requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_tipologia).background =
                    (activity as AppCompatActivity).resources.getDrawable(
                        R.drawable.gradient_circle_feel, null
                    )
                "learn" -> requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_tipologia).background =
                    (activity as AppCompatActivity).resources.getDrawable(
                        R.drawable.gradient_circle_learn, null
                    )
                "speed" -> requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_tipologia).background =
                    (activity as AppCompatActivity).resources.getDrawable(
                        R.drawable.gradient_circle_speed, null
                    )
                "improve" -> requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_tipologia).background =
                    (activity as AppCompatActivity).resources.getDrawable(
                        R.drawable.gradient_circle_improve, null
                    )
            }

            // The abstract is rendered as legacy-mode HTML, with inline images fetched by
            // CustomHtmlImageGetter into the same TextView. A null abstract becomes an empty text,
            // and no tag handler is given.
            requireView().findViewById<TextView>(R.id.trainings_detail_fulltext).text =
                HtmlCompat.fromHtml(
                    item.abstract ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY,
                    CustomHtmlImageGetter(requireContext(), requireView().findViewById<TextView>(R.id.trainings_detail_fulltext)),
                    null
                )

            // The icon file name is appended to a fixed media path and center-cropped into the
            // header image. A null icon is concatenated as the text "null".
            Glide.with(requireContext()).load("https://www.vendor.example//media/immagini/" + item.icon)
                .centerCrop()
                .into(requireView().findViewById<AppCompatImageView>(R.id.trainings_detail_image))

            // The coach avatar is fit-centered into the circular view, and the path ends in "null"
            // when the coach or its icon is missing.
            Glide.with(requireContext())
                .load("https://www.vendor.example//media/files/avatars/" + item.coach?.icon)
                .fitCenter().into(requireView().findViewById<CircleImageView>(R.id.trainings_detail_coachIcon))

            // A null coach leaves the name text null.
            requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_coachName).text =
                item.coach?.name

            // Tapping the coach arrow opens the coach's relative url, joined onto the site root,
            // in whatever app handles ACTION_VIEW. When the url is null the tap does nothing.
            requireView().findViewById<CircleImageView>(R.id.trainings_detail_arrowCoachIcon)
                .setOnClickListener {
                    if (item.coach?.url != null) {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://www.vendor.example/" + item.coach.url)
                        )
                        // startActivity is called without a catch, so it relies on some app
                        // resolving the https intent.
                        it.context.startActivity(intent)
                    }
                }

            // SETS
            val setsListHeading = ArrayList<Set>(item.sets ?: emptyList())
            // Drills are grouped by set id for the adapter. A set with a null id is stored under
            // -1, and sets sharing an id overwrite each other's drills, with the last one winning.
            val setsListData: HashMap<Long, ArrayList<Drill>> = HashMap()
            for (set in setsListHeading) {
                // Each drill list is copied into its own ArrayList, so a null drills list becomes
                // an empty group.
                setsListData[set.id ?: -1] = ArrayList<Drill>(set.drills ?: emptyList())
            }
            // Groups are handed to the adapter sorted by their order field, while the drills map
            // stays keyed by id. A new adapter replaces the old one every time the training is
            // emitted.
            requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).setAdapter(
                SetsAdapter(
                    requireContext(),
                    lang ?: "",
                    ArrayList(setsListHeading.sortedWith(compareBy { it.order })),
                    setsListData
                )
            )

            // The list sits inside a scrolling layout with a fixed height, so each group click
            // resizes it to the state the click is about to produce.
            requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView)
                .setOnGroupClickListener(ExpandableListView.OnGroupClickListener { parent, v, groupPosition, id ->
                    setListViewHeight(parent, groupPosition)
                    // Returning false lets the ExpandableListView perform the default expand or
                    // collapse after setListViewHeight has run.
                    return@OnGroupClickListener false
                })

            // The initial height counts only collapsed group rows, since every group starts
            // closed.
            val params =
                requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).layoutParams
            var totalHeight = 0
            // Each group view is freshly built (convertView null) and measured at the list's exact
            // width. The height spec of 0 equals MeasureSpec.UNSPECIFIED with size 0, so each row
            // takes its natural height.
            for (i in 0 until requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).expandableListAdapter.groupCount) {
                val groupItem = requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).expandableListAdapter.getGroupView(
                    i,
                    false,
                    null,
                    requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView)
                )
                // The list's width is 0 if it has not been laid out yet, and then the rows are
                // measured at zero width.
                groupItem.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).width,
                        View.MeasureSpec.EXACTLY
                    ),
                    0
                )
                // For example, three groups of 60 px each give a total height of 180. No divider
                // heights are added on this path.
                totalHeight += groupItem.measuredHeight
            }
            params.height = totalHeight
            // A total under 20 px, such as with no sets, is replaced by 200 so that the list area
            // does not collapse to nothing.
            if (params.height < 20) params.height = 200
            requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).layoutParams =
                params
            // requestLayout applies the new height, and notifyDataSetChanged then redraws the
            // groups of the freshly set adapter.
            requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).requestLayout()
            (requireView().findViewById<ExpandableListView>(R.id.trainings_detail_setsView).expandableListAdapter as SetsAdapter).notifyDataSetChanged()
        })

        // Aggiorna la recycler view quando i dati vengono caricati
        trainingsViewModel.relatedTools.observe(this.viewLifecycleOwner, { item ->
            requireView().findViewById<RecyclerView>(R.id.trainings_detail_relatedTools)
                .adapter =
                RelatedToolsAdapter(item)
            // The newly created adapter already holds the items, so this notification only forces
            // a redraw.
            requireView().findViewById<RecyclerView>(R.id.trainings_detail_relatedTools).adapter?.notifyDataSetChanged()

            // The "related" heading is hidden when the list is empty and shown again on any later
            // non-empty emission.
            if (item.size == 0) {
                requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_relatedTitle)
                    .visibility = View.GONE
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.trainings_detail_relatedTitle)
                    .visibility = View.VISIBLE
            }
        })

        // Load items
        GlobalScope.launch {
            // GlobalScope.launch runs on Dispatchers.Default, so the network calls stay off the
            // main thread and every UI change below goes through runOnUiThread.
            val req = ApiRequestHelper(context)

            // A missing "id" argument becomes -1 and is still sent to the API.
            val training = req.getTraining(arguments?.getLong("id") ?: -1)
            // Updating the view model is what triggers the training observer above. The heart
            // button state is fetched separately afterwards.
            trainingsViewModel.updateItem(training)

            // The swim list is read after the training, so the heart icon can appear later than
            // the details.
            val swimListIds = ApiRequestHelper(context).getSwimListIds()
            // Membership of the argument id decides the initial heart. A filled heart with the
            // "remove" label means the training is in the list; an empty heart with the "add"
            // label means it is not.
            if (swimListIds.contains(arguments?.getLong("id") ?: -1)) {
                activity?.runOnUiThread {
                    if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                    //Stuff that updates the UI
                    requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            context?.getDrawable(R.drawable.ic_training_heart_detail),
                            null,
                            null,
                            null
                        )
                    requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                        .setText(resources.getString(R.string.button_swimlist_remove))
                }
            } else {
                activity?.runOnUiThread {
                    if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                    //Stuff that updates the UI
                    requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                        .setCompoundDrawablesWithIntrinsicBounds(
                            context?.getDrawable(R.drawable.ic_training_heart_detail_empty),
                            null,
                            null,
                            null
                        )
                    requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                        .setText(resources.getString(R.string.button_swimlist_add))
                }
            }
        }

        // The inflated view is what makes requireView() valid inside the observers and
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_trainings_detail, container, false)

    }

    /**
     * All click listeners are attached here, once the view exists. Data-driven content is filled
     * by the observers set up in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Recycler view layout
        requireView().findViewById<RecyclerView>(R.id.trainings_detail_relatedTools).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Back button
        requireView().findViewById<AppCompatImageView>(R.id.trainings_detail_backbutton).setOnClickListener {
                (activity as AppCompatActivity).onSupportNavigateUp()
        }

        // Swim list button
        requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
            .setOnClickListener {
                // The list is fetched again on each tap, so the toggle works from the server's
                // current state rather than from the button's label.
                GlobalScope.launch {
                    val req = ApiRequestHelper(context)
                    val swimListIds = req.getSwimListIds()
                    // If the training has not loaded yet, value is null, so contains(null) is
                    // false and the add call below receives -1.
                    val isInList = swimListIds.contains(trainingsViewModel.training.value?.id)
                    // res.first reports success, and res.second carries a reason code. The code
                    // "active" is mapped to the inactive-user message.
                    var res: Pair<Boolean, String>
                    // The choice between add and remove uses the list state fetched just above.
                    if (!isInList) {
                        res = ApiRequestHelper(activity).addToSwimList(trainingsViewModel.training.value?.id ?: -1)
                    } else  {
                        res = ApiRequestHelper(activity).removeFromSwimList(trainingsViewModel.training.value?.id ?: -1)
                    }
                    // The branch uses the list state from before the call. If the id was in the
                    // list, the call was a removal, so on success the heart is emptied and the
                    // "add" label is restored.
                    if (swimListIds.contains(arguments?.getLong("id") ?: -1)) {
                        if (res.first) {
                            activity?.runOnUiThread {
                                if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                                Toast.makeText(
                                    context,
                                    context?.getString(R.string.alert_swimlist_remove),
                                    Toast.LENGTH_SHORT
                                ).show()
                                requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                        context?.getDrawable(R.drawable.ic_training_heart_detail_empty),
                                        null,
                                        null,
                                        null
                                    )
                                requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                                    .setText(resources.getString(R.string.button_swimlist_add))
                            }
                        } else {
                            activity?.runOnUiThread {
                                if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                                // Failure messages are the same for add and remove. Only the
                                // reason code selects between the inactive-user and generic
                                // update-error text.
                                Toast.makeText(
                                    context,
                                    if (res.second == "active") context?.getString(R.string.user_not_active)
                                                                else context?.getString(R.string.update_error),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {
                        // The id was not in the list, so the call was an addition, and on success
                        // the filled heart and the "remove" label are shown.
                        if (res.first) {
                            activity?.runOnUiThread {
                                if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                                Toast.makeText(
                                    context,
                                    context?.getString(R.string.alert_swimlist_add),
                                    Toast.LENGTH_SHORT
                                ).show()
                                requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                        context?.getDrawable(R.drawable.ic_training_heart_detail),
                                        null,
                                        null,
                                        null
                                    )
                                requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonHeart)
                                    .setText(resources.getString(R.string.button_swimlist_remove))
                            }
                        } else {
                            activity?.runOnUiThread {
                                if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                                Toast.makeText(
                                    context,
                                    if (res.second == "active") context?.getString(R.string.user_not_active)
                                    else context?.getString(R.string.update_error),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
            }

        // Download button
        requireView().findViewById<AppCompatButton>(R.id.trainings_detail_buttonDownload)
            .setOnClickListener {

                // Animate progress-bar
                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                    View.VISIBLE
                // The window ignores all touches while the PDF is being fetched, which blocks
                // repeated taps and navigation. Every completion path clears this flag.
                activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )

                // Kept for the answer, since the user may leave this screen before it comes.
                val mainContext = activity as AppCompatActivity

                // Open intent to read PDF
                GlobalScope.launch {
                    // printURL falls back to an empty string when the training or its URL is
                    // missing, and the helper decides what that yields.
                    val req = ApiRequestHelper(activity)
                    val uri = req.printTraining(trainingsViewModel.training.value?.printURL ?: "")


                    // Uri.EMPTY is the helper's failure result. Any other URI is treated as a
                    // downloaded PDF to open.
                    if (uri != Uri.EMPTY) {
                        val pdfIntent = Intent(Intent.ACTION_VIEW)
                        // The URI is passed both as the intent data and as an "output" extra.
                        pdfIntent.putExtra("output", uri)
                        pdfIntent.setDataAndType(uri, "application/pdf");
                        // The read and write grants let the receiving viewer open the URI, and
                        // CLEAR_TOP is set as well.
                        pdfIntent.flags =
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_CLEAR_TOP

                        // The outer catch silently swallows any exception thrown while posting to
                        // the UI thread.
                        try {
                            mainContext.runOnUiThread {
                                // Touches are re-enabled before the view check, so the window is
                                // never left untouchable after the user has left this screen.
                                mainContext.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                                if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                                requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                    View.GONE
                                try {
                                    // startActivity comes from the fragment, so it needs the
                                    // fragment to still be attached, which the view check above
                                    // implies.
                                    startActivity(
                                        pdfIntent
                                    )
                                } catch (e: ActivityNotFoundException) {
                                    // An ActivityNotFoundException means no installed app handles
                                    // application/pdf, and the user is told so in a dialog instead
                                    // of the app crashing.
                                    MaterialAlertDialogBuilder(context, R.style.AppTheme_AlertDialog)
                                        .setTitle(R.string.alert_title_warning)
                                        .setMessage(R.string.alert_no_pdf_app)
                                        .setPositiveButton(R.string.alert_ok, null)
                                        .show()
                                }
                            }
                        } catch (e: Exception) {
                        }
                    } else {
                        // A failed download follows the same cleanup order: touches are restored
                        // first, then the progress bar is hidden and an error toast is shown when
                        // the view is still present.
                        mainContext.runOnUiThread {
                            mainContext.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            if (this@TrainingsDetailFragment.view == null) return@runOnUiThread      // the user has left this screen
                            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                View.GONE
                            Toast.makeText(
                                context,
                                context?.getString(R.string.alert_error_download),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

        // The glossary and exercises buttons navigate through navigation-graph actions that start
        // at this destination.
        requireView().findViewById<AppCompatButton>(R.id.trainings_detail_help_glossaryButton).setOnClickListener {
            this@TrainingsDetailFragment.findNavController()
                .navigate(R.id.action_nav_trainings_detail_to_nav_glossary)
        }

        requireView().findViewById<AppCompatButton>(R.id.trainings_detail_help_exercisesButton).setOnClickListener {
            this@TrainingsDetailFragment.findNavController()
                .navigate(R.id.action_nav_trainings_detail_to_nav_exercises)
        }

    }

    // Resizes the list to fit its groups plus the children of the groups that will be expanded
    // once the click on the given group is handled.
    private fun setListViewHeight(listView: ExpandableListView, group: Int) {

        // The height includes every group row, the children of the groups that will be open, and
        // the dividers between them.
        val listAdapter = listView.expandableListAdapter
        var totalHeight = 0
        val desiredWidth = View.MeasureSpec.makeMeasureSpec(
            listView.width,
            View.MeasureSpec.EXACTLY
        )
        // Each group view is built fresh and measured at the list's exact width, with unbounded
        // height.
        for (i in 0 until listAdapter.groupCount) {
            val groupItem = listAdapter.getGroupView(i, false, null, listView)
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
            totalHeight += groupItem.measuredHeight
            // This is true when exactly one of "expanded now" and "is the clicked group" holds,
            // which is the set of groups that will be expanded after the click. For example, with
            // group 1 open and group 2 clicked, the children of groups 1 and 2 are counted;
            // clicking group 1 instead counts no children at all.
            if (listView.isGroupExpanded(i) && i != group
                || !listView.isGroupExpanded(i) && i == group
            ) {
                for (j in 0 until listAdapter.getChildrenCount(i)) {
                    val listItem = listAdapter.getChildView(
                        i, j, false, null,
                        listView
                    )
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
                    totalHeight += listItem.measuredHeight

                    // Margins follow the expanded state from before the click: 0 for rows of open
                    // groups and 10 px sideways for the others. Rows without LinearLayout params
                    // get MATCH_PARENT by WRAP_CONTENT params first.
                    if (listView.isGroupExpanded(i)) {
                        val itemParams = listItem.layoutParams as LinearLayout.LayoutParams?
                            ?: LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        itemParams.setMargins(0, 0, 0, 0)
                        listItem.layoutParams = itemParams
                    } else {
                        val itemParams = listItem.layoutParams as LinearLayout.LayoutParams?
                            ?: LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        itemParams.setMargins(10, 0, 10, 0)
                        listItem.layoutParams = itemParams
                    }
                }
                // There are n-1 dividers between n children. For a counted group with no children,
                // this subtracts one divider height.
                totalHeight += listView.dividerHeight * (listAdapter
                    .getChildrenCount(i) - 1)
            }

            // Group rows use the same margin rule as their children, based on the current expanded
            // state.
            if (listView.isGroupExpanded(i)) {
                val itemParams = groupItem.layoutParams as LinearLayout.LayoutParams?
                    ?: LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                itemParams.setMargins(0, 0, 0, 0)
                groupItem.layoutParams = itemParams
            } else {
                val itemParams = groupItem.layoutParams as LinearLayout.LayoutParams?
                    ?: LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                itemParams.setMargins(10, 0, 10, 0)
                groupItem.layoutParams = itemParams
            }
        }
        // For example, three collapsed 50 px groups with a 2 px divider give 150 + 2×2 = 154. With
        // no groups at all, the total becomes -dividerHeight, which the check below replaces with
        // 200.
        totalHeight += listView.dividerHeight * (listAdapter.groupCount - 1)
        val params = listView.layoutParams
        params.height = totalHeight

        // The same 20 px floor and 200 px fallback as the initial sizing applies here.
        if (params.height < 20) params.height = 200

        // The params object is reassigned and a layout is requested so that the new height takes
        // effect on the next layout pass.
        listView.layoutParams = params
        listView.requestLayout()
    }
}
