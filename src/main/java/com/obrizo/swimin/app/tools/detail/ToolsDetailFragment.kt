/*
 * Shows the detail screen for one tool. When the view is created, a coroutine asks the
 * fragment-scoped view model to load the item whose id comes from the "id" argument, or -1 if that
 * argument is absent. onViewCreated sets up two lists and a back button, then observes two
 * LiveData values from that view model. The tool value fills the name, the HTML body, the icon and
 * the buy button. The relatedTrainings value shows or hides the related section and fills a
 * trainings list and a list of training counts per target.
 */
package com.obrizo.swimin.app.tools.detail

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.app.tools.ToolsViewModel
import com.obrizo.swimin.app.trainings.TrainingsAdapter
import com.obrizo.swimin.helpers.CustomHtmlImageGetter
import com.obrizo.swimin.storage.model.domain.Target
import com.bumptech.glide.Glide
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ToolsDetailFragment : Fragment() {
    /**
     * Scoped to this fragment, so updateItem fills the same tool and relatedTrainings LiveData
     * that onViewCreated observes.
     */
    private val toolsViewModel: ToolsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)

        // Loading starts before the layout exists. This order is fine because LiveData hands its
        // latest value to each observer when it attaches, so data that arrives early is still
        // shown.
        GlobalScope.launch {
            toolsViewModel.updateItem(context!!, arguments?.getLong("id") ?: -1)
        }

        return inflater.inflate(R.layout.fragment_tools_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The related trainings scroll sideways, while the per-target counts are stacked
        // vertically.
        requireView().findViewById<RecyclerView>(R.id.tools_detail_relatedTrainings).layoutManager =
            LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.tools_detail_listTargets).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        val listDividerItemDecoration = object : DividerItemDecoration(
            activity, VERTICAL
        ) {
            // If the adapter is null, the right side of the comparison is null and every item gets
            // the normal offset. With an adapter of 3 items, positions 0 and 1 get the divider
            // offset and position 2 gets an empty rect.
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                // No separator after the last item
                if (parent.getChildAdapterPosition(view) != parent.adapter?.itemCount?.minus(1)) {
                    super.getItemOffsets(outRect, view, parent, state)
                } else {
                    outRect.setEmpty()
                }
            }
        }
        // The app's separator drawable replaces the default divider only when it resolves.
        // Otherwise the decoration keeps its default.
        ContextCompat.getDrawable(activity!!, R.drawable.list_line_separator)?.let {
            listDividerItemDecoration.setDrawable(it)
        }
        requireView().findViewById<RecyclerView>(R.id.tools_detail_listTargets)
            .addItemDecoration(listDividerItemDecoration)

        // The back arrow reuses the activity's up navigation instead of popping the fragment
        // itself.
        requireView().findViewById<AppCompatImageView>(R.id.tools_detail_backbutton)
            .setOnClickListener {
                (activity as AppCompatActivity).onSupportNavigateUp()
            }

        // Runs for each new tool value while the view's lifecycle is active, so every view is
        // looked up again on each emission.
        toolsViewModel.tool.observe(viewLifecycleOwner) { tool ->

            val abstractTextView = requireView().findViewById<TextView>(R.id.tools_detail_abstract)
            abstractTextView.text = tool.name

            val customHtmlImageGetter = CustomHtmlImageGetter(context!!, requireView().findViewById<TextView>(R.id.tools_detail_fulltext))
            // A null text body renders as an empty TextView instead of failing in fromHtml.
            val fullContent = (tool?.text ?: "")
            val textView = requireView().findViewById<TextView>(R.id.tools_detail_fulltext)
            // Images inside the text are resolved through the getter bound to this same TextView.
            textView.text = HtmlCompat.fromHtml(fullContent, HtmlCompat.FROM_HTML_MODE_LEGACY, customHtmlImageGetter, null)

            // The icon field is appended to a fixed remote base path. The image is scaled to fit
            // inside the view without cropping.
            Glide
                .with(context!!)
                .load("https://www.poolgear.example/${tool.icon}")
                .fitCenter()
                .into(requireView().findViewById(R.id.tools_detail_image))

            // The buy button gets a click listener from this code only when the tool has at least
            // one link. It then always opens the first link, and a null link text parses as an
            // empty URI.
            if(!tool.links.isNullOrEmpty()) {
                requireView().findViewById<AppCompatButton>(R.id.button_buyNow).setOnClickListener {
                    val webIntent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(tool.links.first().text ?: ""))
                    context?.startActivity(webIntent)
                }
            }
        }

        // An empty list hides the title and both lists, since the target counts are derived from
        // the same trainings.
        toolsViewModel.relatedTrainings.observe(viewLifecycleOwner) { relatedTrainings ->
            if(relatedTrainings.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tools_detail_relatedTitle).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.tools_detail_relatedTrainings).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.tools_detail_listTargets).visibility =
                    View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tools_detail_relatedTitle).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.tools_detail_relatedTrainings).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.tools_detail_listTargets).visibility =
                    View.VISIBLE

                // A new adapter is built on each emission instead of updating the old one.
                requireView().findViewById<RecyclerView>(R.id.tools_detail_relatedTrainings).adapter =
                    TrainingsAdapter(relatedTrainings, true)
                requireView().findViewById<RecyclerView>(R.id.tools_detail_relatedTrainings).adapter?.notifyDataSetChanged()

                // One entry per target with the number of related trainings for it
                requireView().findViewById<RecyclerView>(R.id.tools_detail_listTargets).adapter =
                    ToolsDetailTargetAdapter(ArrayList(relatedTrainings.groupBy { it.target ?: Target() }.keys.map { targetKey ->
                        Pair<Target, Int>(
                            targetKey, relatedTrainings.filter { (it.target ?: Target()) == targetKey }.count()
                        )
                    }))
                // The pairs built above keep the order in which targets first appear, because
                // groupBy preserves insertion order. For example, targets A, B, A and null give
                // (A,2), (B,1) and (Target(),1). A null target is counted under a default
                // Target(), and targets are matched by equality.
                requireView().findViewById<RecyclerView>(R.id.tools_detail_listTargets).adapter?.notifyDataSetChanged()
            }
        }
    }
}
