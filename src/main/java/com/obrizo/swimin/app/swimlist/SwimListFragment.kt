/*
 * Shows a list of trainings above a horizontal strip of targets that filters that list.
 * onCreateView starts two background coroutines: one fetches training ids, then loads each
 * training in parallel and restores the id order; the other loads the targets. Both push their
 * results into DashboardViewModel. setupViewModels observes that view model's LiveData and
 * rebuilds the adapters whenever the target filter, the targets or the filtered list change.
 * Tapping a target sets or clears the filter, which narrows the filtered list, and an empty result
 * reveals a tappable "no trainings" text that opens the trainings screen.
 */
package com.obrizo.swimin.app.swimlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.app.dashboard.DashboardViewModel
import com.obrizo.swimin.app.dashboard.TargetsMinimalAdapter
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.storage.model.domain.Training
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class SwimListFragment : Fragment() {

    private val dashboardViewModel: DashboardViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setHasOptionsMenu(true)
        // The observers registered here call requireView(), so they rely on being delivered only
        // once the inflated view exists.
        setupViewModels()
        GlobalScope.launch {
            // The order of these ids is the order the trainings are finally shown in, because the
            // parallel loads below finish in any order.
            val trainingsIds = ApiRequestHelper(context).getSwimListIds()
            val trainings = ArrayList<Training>()
            // map starts one async per id before any is awaited, so the loads overlap; the forEach
            // then awaits them all, so the list is complete before sorting.
            trainingsIds.map {
                async {
                    val training = ApiRequestHelper(context).getTraining(it)
                    // the async blocks run in parallel, so the shared list is guarded
                    synchronized(trainings) {
                        trainings.add(training)
                    }
                }
            }.forEach {
                it.await()
            }
            // Maps each id to its index, e.g. ids [7, 3, 9] give {7:0, 3:1, 9:2}, so trainings
            // that arrived as 9, 7, 3 sort back to 7, 3, 9; a training whose id has no entry gets
            // a null key and sortedBy places it first.
            val idPositions = trainingsIds.withIndex().associate { it.value to it.index }
            val sortedTrainings = trainings.sortedBy { idPositions[it.id] }
            dashboardViewModel.updateList(ArrayList(sortedTrainings))
        }
        // Targets load independently and concurrently with the trainings, so either list may reach
        // the view model first.
        GlobalScope.launch {
            dashboardViewModel.updateListTargets(
                ApiRequestHelper(context).listTargets(),
                context
            )
        }
        return inflater.inflate(R.layout.fragment_swimlist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // SET TOOLBAR NAV ICON
        activity?.findViewById<Toolbar>(R.id.toolbar)?.let {
            it.navigationIcon = (activity as AppCompatActivity).getDrawable(R.drawable.ic_caret_left)
        }
        // HIDE TOOLBAR OVERFLOW ICON
        activity?.findViewById<Toolbar>(R.id.toolbar)?.let {
            it.overflowIcon?.setVisible(false, false)
        }
        // TARGETS
        requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        // NO TRAININGS CLICK
        requireView().findViewById<TextView>(R.id.dashboard_swimlist_subtitle2).setOnClickListener {
            findNavController().navigate(R.id.nav_trainings)
        }
        requireView().findViewById<TextView>(R.id.dashboard_swimlist_no_trainings).setOnClickListener {
            findNavController().navigate(R.id.nav_trainings)
        }
        // RECYCLER
        requireView().findViewById<RecyclerView>(R.id.list_swimList).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Uses the hidden menu so the toolbar shows no usable overflow entries, and the account
        // item is hidden explicitly afterwards.
        inflater.inflate(R.menu.invisible_topright_menu, menu);
        super.onCreateOptionsMenu(menu, inflater)
        //hide account menu item
        menu.findItem(R.id.nav_account).isVisible = false
    }

    private fun setupViewModels() {
        dashboardViewModel.targetFilter.observe(
            viewLifecycleOwner, Observer {
                // A filter change is ignored until the targets adapter exists, since the highlight
                // cannot be updated before that.
                if (it !== null && requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).adapter != null) {
                    (requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).adapter as TargetsMinimalAdapter).changeFilter(
                        it.first
                    )
                    requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).adapter?.notifyDataSetChanged()
                    // Both "" and "all" mean no filter, so the full list is passed through
                    // unchanged; any other code keeps only trainings whose target code matches it.
                    if (it.first != "" && it.first != "all") {
                        dashboardViewModel.updateFilteredList(ArrayList(dashboardViewModel.getList().filter { training ->
                            training.target?.code == it.first
                        }))
                    } else {
                        dashboardViewModel.updateFilteredList(dashboardViewModel.getList())
                    }
                }
            })
        dashboardViewModel.listTargets.observe(
            viewLifecycleOwner, {
                // A new adapter is built on every targets emission and is given the current filter
                // code, so the selected target stays highlighted.
                val adapter = TargetsMinimalAdapter(
                    it, dashboardViewModel.filter.first
                )
                // Tapping the already selected target clears the filter to ("", 0); tapping
                // another target stores its code and position, with a null code stored as "".
                adapter.setOnItemClick { target, position ->
                    if (dashboardViewModel.filter.first != target.code) {
                        dashboardViewModel.updateTargetFilter(Pair(target.code ?: "", position))
                    } else {
                        dashboardViewModel.updateTargetFilter(Pair("", 0))
                    }
                }
                requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).adapter =
                    adapter
                requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets).adapter?.notifyDataSetChanged()
                // Scrolls the strip to the stored filter position so that the selected target is
                // visible after the adapter is rebuilt.
                requireView().findViewById<RecyclerView>(R.id.dashboard_scrollview_targets)
                    .scrollToPosition(dashboardViewModel.filter.second)
            })
        dashboardViewModel.filteredSwimList.observe(viewLifecycleOwner, {
            val adapter = SwimListAdapter(
                it
            )
            requireView().findViewById<RecyclerView>(R.id.list_swimList).adapter = adapter
            // An empty filtered list, whether there are no trainings at all or none match the
            // filter, shows the separator and the clickable no-trainings text instead of an empty
            // list.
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
            requireView().findViewById<RecyclerView>(R.id.list_swimList).adapter?.notifyDataSetChanged()
        })
    }
}
