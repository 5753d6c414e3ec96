/*
 * Builds the dashboard screen from four remote lists (swim-list trainings, targets, social items
 * and news) fetched through ApiRequestHelper and stored in three view models. onCreateView starts
 * two coroutines that fill the view models and returns the inflated layout right away.
 * onActivityCreated then wires the navigation clicks, sets up the RecyclerView layout managers and
 * subscribes to the view models' LiveData. The target filter runs in a loop: a click on a target
 * calls updateTargetFilter, the targetFilter observer writes the matching trainings through
 * updateFilteredList, and the filteredSwimList observer rebuilds the swim-list adapter.
 */
package com.obrizo.swimin.app.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.app.news.NewsAdapter
import com.obrizo.swimin.app.news.NewsViewModel
import com.obrizo.swimin.app.social.SocialAdapter
import com.obrizo.swimin.app.social.SocialViewModel
import com.obrizo.swimin.app.swimlist.SwimListAdapter
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.obrizo.swimin.storage.model.domain.Training
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class DashboardFragment : Fragment() {

    /**
     * Read by the target, filter and swim-list observers; its filter pair (target code, scroll
     * position) and getList() are the state that filtering works from.
     */
    internal val dashboardViewModel: DashboardViewModel by viewModels()
    private val newsViewModel: NewsViewModel by viewModels()
    private val socialViewModel: SocialViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Fetches the swim-list ids, then one training per id, and hands them to updateList in the
        // order of the ids.
        GlobalScope.launch {
            val swimListIds = ApiRequestHelper(context).getSwimListIds()
            val list: ArrayList<Training> = arrayListOf()

            // Each id gets its own concurrent request; the results are added here, one at a time,
            // so the list is complete when it is ordered and published.
            swimListIds.map {
                // Each async is a child of the launched coroutine, so the requests overlap and the
                // launch finishes only after every one has returned.
                async {
                    ApiRequestHelper(context).getTraining(it)
                }
            }.forEach { list.add(it.await()) }

            // Sort the trainings into the order of the ids
            val idPositions = swimListIds.withIndex().associate { it.value to it.index }

            // Trainings whose id is not among swimListIds get a null key and sortedBy puts nulls first.
            // Example: ids [7, 3, 9] map to {7→0, 3→1, 9→2}, so arrivals 9, 7, 3 become 7, 3, 9.
            list.sortedBy { idPositions[it.id] }.also {
                // sortedBy returns a read-only List, so it is copied into a new ArrayList for
                // updateList.
                dashboardViewModel.updateList(ArrayList(it))
            }
        }
        // Runs alongside the swim-list fetch, but its three requests go one after another, so news
        // is requested only after targets and social have returned.
        GlobalScope.launch {
            dashboardViewModel.updateListTargets(ApiRequestHelper(context).listTargets(), context)
            socialViewModel.updateList(ApiRequestHelper(context).listSocial())
            newsViewModel.updateList(ApiRequestHelper(context).listNews())
        }

        // The layout is returned before any data arrives; the observers set up in setupViewModels
        // fill it when the coroutines publish.
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.button_coachPopolari).apply {
            setOnClickListener {
                findNavController().navigate(R.id.nav_coach)
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_sfoglia).apply {
            setOnClickListener {
                findNavController().navigate(R.id.nav_trainings)
            }
        }
        // The empty-list message sends the user to the same trainings screen as button_sfoglia.
        requireView().findViewById<TextView>(R.id.dashboard_swimlist_no_trainings).apply {
            setOnClickListener {
                findNavController().navigate(R.id.nav_trainings)
            }
        }

        requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets)
            .layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.list_news)
            .layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.list_social)
            .layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        requireView().findViewById<RecyclerView>(R.id.list_swimList)
            .layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        // Runs after every RecyclerView has its layout manager, because the observers only swap
        // adapters and call requireView.
        setupViewModels()

        requireView().findViewById<TextView>(R.id.title_dashboard).apply {
            text = PreferenceHelper(this@DashboardFragment.context).getFullName()
        }
    }

    private fun setupViewModels() {
        // A filter change takes effect only once the targets adapter exists; before listTargets
        // has delivered, the change is ignored here.
        dashboardViewModel.targetFilter.observe(viewLifecycleOwner, {
            if (it != null) {
                if (requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).adapter != null) {
                    requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).apply {
                        (adapter as TargetsMinimalAdapter).changeFilter(it.first)
                        adapter?.notifyDataSetChanged()
                    }
                    // Both "" and "all" mean no filter. With code "X", only trainings whose target
                    // code is "X" remain, and trainings with no target are dropped because a null
                    // code never matches.
                    if (it.first != "" && it.first != "all") {
                        dashboardViewModel.updateFilteredList(
                            ArrayList(
                                dashboardViewModel.getList()
                                    .filter { element -> element.target?.code == it.first }
                            )
                        )
                    } else {
                        dashboardViewModel.updateFilteredList(dashboardViewModel.getList())
                    }
                }
            }
        })
        // Each new targets list gets a new adapter, seeded with the current filter code so the
        // active target stays marked.
        dashboardViewModel.listTargets.observe(viewLifecycleOwner, {
            TargetsMinimalAdapter(it, dashboardViewModel.filter.first).apply {
                setOnItemClick { item, i ->
                    run {
                        // Clicking the active target clears the filter
                        val newFilter = dashboardViewModel.filter.first != item.code
                        // If item.code is null and a filter is active, the stored code becomes "",
                        // which the targetFilter observer treats as no filter.
                        if (newFilter) {
                            dashboardViewModel.updateTargetFilter(
                                Pair(
                                    item.code ?: "",
                                    i
                                )
                            )
                        } else {
                            // Clearing also resets the saved position to 0, so the next targets
                            // rebuild scrolls back to the start.
                            dashboardViewModel.updateTargetFilter(Pair("", 0))
                        }
                    }
                }
            }.also { adapter ->
                requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets)
                    .adapter = adapter
                requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).apply {
                    this.adapter?.notifyDataSetChanged()
                    // Restores the position saved with the last filter choice, so rebuilding the
                    // list keeps the chosen target in view.
                    scrollToPosition(dashboardViewModel.filter.second)
                }
            }
        })
        newsViewModel.listNews.observe(viewLifecycleOwner, {
            // At most three news items are shown; with five items only indices 0 to 2 are passed.
            // subList is copied into a new ArrayList before it goes to the adapter.
            requireView().findViewById<RecyclerView>(R.id.list_news)
                .apply { adapter = NewsAdapter(if (it.size > 3) ArrayList(it.subList(0, 3)) else it) }
            requireView().findViewById<RecyclerView>(R.id.list_news)
                .apply { adapter?.notifyDataSetChanged() }
        })
        socialViewModel.listSocial.observe(viewLifecycleOwner, {
            requireView().findViewById<RecyclerView>(R.id.list_social)
                .apply { adapter = SocialAdapter(it) }
            requireView().findViewById<RecyclerView>(R.id.list_social)
                .apply { adapter?.notifyDataSetChanged() }
        })
        dashboardViewModel.filteredSwimList.observe(viewLifecycleOwner, {
            requireView().findViewById<RecyclerView>(R.id.list_swimList)
                .apply { adapter = SwimListAdapter(it) }


            // An empty filtered list shows the separator and the message. Otherwise both are GONE,
            // so they take no space.
            if (it.isEmpty()) {
                requireView().findViewById<AppCompatImageView>(R.id.dashboard_separator_no_trainings).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(R.id.dashboard_swimlist_no_trainings).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.dashboard_separator_no_trainings).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.dashboard_swimlist_no_trainings).visibility =
                    View.GONE
            }

            requireView().findViewById<RecyclerView>(R.id.list_swimList)
                .apply { adapter?.notifyDataSetChanged() }
        })
    }
}
