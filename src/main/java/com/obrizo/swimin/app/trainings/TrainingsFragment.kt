/*
 * Shows trainings from the API in a two-column grid, which the user can narrow with five spinner
 * filters (target, level, duration, coach, tools) and a name search, and reorder three ways. Each
 * filter-options LiveData rebuilds its spinner and listener, and a selection writes a key/value
 * pair into the view model's active filters. The activeFilters observer reapplies every active
 * filter to the list from getList() and publishes the result through updateFilteredList. The
 * filteredListTrainings observer then shows that result in a fresh adapter. The list is loaded in
 * a background coroutine before the filter options are built, and onViewCreated wires the panel,
 * clear, sort and search controls.
 */
package com.obrizo.swimin.app.trainings

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.GridItemDecoration
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.android.synthetic.main.fragment_trainings.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TrainingsFragment : Fragment() {

    /**
     * viewModels() scopes the view model to this fragment, so the lists and active filters outlive
     * a configuration change but are not shared with other fragments.
     */
    private val trainingsViewModel: TrainingsViewModel by viewModels()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        // Both filtering and sorting display through this one observer: each emission installs a
        // new TrainingsAdapter built on the emitted list.
        trainingsViewModel.filteredListTrainings.observe(viewLifecycleOwner, Observer { trainings ->
            list_trainings.adapter = TrainingsAdapter(trainings)
            list_trainings.adapter?.notifyDataSetChanged()
        })

        // The spinner shows the first element of each pair, and the second is used as the filter
        // value. The listener is rebuilt on each emission and captures that emission's list, so a
        // position always indexes the same list the adapter displays.
        trainingsViewModel.listTargetPairs.observe(viewLifecycleOwner, Observer { list ->
            trainings_filters_spinner_target.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, list.map { it.first })
            trainings_filters_spinner_target.onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Choosing index 0, as the clear button below does through setSelection(0),
                    // writes the second value of the pair at index 0 as the target filter.
                    trainingsViewModel.updateActiveFilters("target", list[position].second.toString())
                    // A blank label leaves the active-filter chip as it was; only a non-blank
                    // label reveals it and copies the label into it.
                    if (list[position].first != "") {
                        requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_target).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.trainings_filters_active_label_target).text = list[position].first
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            (trainings_filters_spinner_target.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        })

        // Level works like target: the label shows in the spinner, the pair's second value becomes
        // the "level" filter, and the chip shows for non-blank labels.
        trainingsViewModel.listLevelPairs.observe(viewLifecycleOwner, Observer { list ->
            trainings_filters_spinner_level.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, list.map { it.first })
            trainings_filters_spinner_level.onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    trainingsViewModel.updateActiveFilters("level", list[position].second.toString())
                    if (list[position].first != "") {
                        requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_level).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.trainings_filters_active_label_level).text = list[position].first
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            (trainings_filters_spinner_level.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        })

        trainingsViewModel.listDurationPairs.observe(viewLifecycleOwner, Observer { list ->
            trainings_filters_spinner_duration.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, list.map { it.first })
            trainings_filters_spinner_duration.onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Duration ignores the pair's second value and maps the position to a minute
                    // limit, so position 2 sends "60". The spinner's order must match the 0, 45,
                    // 60, 75 and 90 cases handled in the duration filter below.
                    trainingsViewModel.updateActiveFilters("duration", when(position) { 0 -> "0" 1 -> "45" 2 -> "60" 3 -> "75" 4 -> "90"  else -> "" })
                    if (list[position].first != "") {
                        requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_duration).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.trainings_filters_active_label_duration).text = list[position].first
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            (trainings_filters_spinner_duration.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        })

        trainingsViewModel.listCoachPairs.observe(viewLifecycleOwner, Observer { list ->
            trainings_filters_spinner_coach.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, ArrayList(list.map { when(it.first) { "0" -> "Community Coach" "1" -> "Arena Coach" "2" -> "Top Coach"  else -> "" } }))
            trainings_filters_spinner_coach.onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The pair's second value is compared below with each training's coach.type.
                    trainingsViewModel.updateActiveFilters("coach", list[position].second.toString())
                    if (list[position].first != "") {
                        requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_coach).visibility = View.VISIBLE
                        // This repeats the code-to-name mapping used for the spinner entries, so
                        // the two must be changed together.
                        requireView().findViewById<TextView>(R.id.trainings_filters_active_label_coach).text = when(list[position].first) { "0" -> "Community Coach" "1" -> "Arena Coach" "2" -> "Top Coach"  else -> "" }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            (trainings_filters_spinner_coach.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        })

        // The filter key here is "tool", singular, to match the "tool" branch of the activeFilters
        // observer.
        trainingsViewModel.listToolPairs.observe(viewLifecycleOwner, Observer { list ->
            trainings_filters_spinner_tools.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_item, list.map { it.first })
            trainings_filters_spinner_tools.onItemSelectedListener = object :
                    AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    trainingsViewModel.updateActiveFilters("tool", list[position].second.toString())
                    if (list[position].first != "") {
                        requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_tools).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.trainings_filters_active_label_tools).text = list[position].first
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            (trainings_filters_spinner_tools.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        })

        // The list is fetched before the filter options are built, so the first filtering pass has
        // the full list to work on. This coroutine is not tied to the fragment's lifecycle and
        // keeps running after the view is destroyed; once the fragment is gone, no filters are
        // built.
        GlobalScope.launch {
            trainingsViewModel.updateList(ApiRequestHelper(context).listTrainings())
            // Filter options are built only if the fragment still has a context when the fetch
            // returns.
            context?.let { trainingsViewModel.updateAllFilters(it) }
        }

        // Every change to the filter map restarts from getList(), so filters combine as AND and
        // clearing one widens the result again. For example, target "3" with query "fly" keeps
        // only trainings whose target id is 3 and whose name contains "fly". Any order picked with
        // the sort buttons is lost on the next filter change.
        trainingsViewModel.activeFilters.observe(viewLifecycleOwner, Observer { mapFilters ->
            var tempList = trainingsViewModel.getList()
            mapFilters.forEach { (filter, keyword) ->
                when(filter) {
                    "tool" -> tempList = ArrayList(tempList.filter {
                        // A training with null tools is dropped. Otherwise it is kept when any one
                        // of its tool ids, as text, equals the keyword.
                        it.tools?.any { tool->
                            tool.id.toString() == keyword
                        } == true
                    })
                    "target" -> tempList = ArrayList(tempList.filter {
                        // A null target or target id gives a null string, which never equals the
                        // non-null keyword, so those trainings are dropped.
                        it.target?.id?.toString().equals(keyword, ignoreCase = true)
                    })
                    "coach" -> tempList = ArrayList(tempList.filter {
                        // Matches the coach type against the value the coach spinner sent. A
                        // training with no coach or no coach type is dropped.
                        it.coach?.type?.toString().equals(keyword, ignoreCase = true)
                    })
                    "query" -> tempList = ArrayList(tempList.filter {
                        // An empty query matches every non-null name, so clearing the search box
                        // keeps every training except those with a null name.
                        it.name?.contains(keyword, ignoreCase = true) == true
                    })
                    "level" -> tempList = ArrayList(tempList.filter {
                        // The level filter behaves like target: a missing level or level id drops
                        // the training.
                        it.level?.id?.toString().equals(keyword, ignoreCase = true)
                    })
                    "duration" -> tempList = ArrayList(tempList.filter {
                        // Each duration option keeps the trainings above the previous option up to its own limit
                        when(keyword.toLong()) {
                            // Option "0" places no limit on duration.
                            0L -> true
                            // With a bounded duration option selected, a training whose time or
                            // time.min is null is filtered out.
                            45L -> (it.time?.min ?: Long.MAX_VALUE) <= keyword.toLong()
                            // A training with time.min 55 passes for "60" (55 <= 60 and 55 > 45)
                            // but fails for "45". The !! is only reached when min is non-null,
                            // because a null min becomes Long.MAX_VALUE, fails the first test, and
                            // && stops there.
                            60L -> ((it.time?.min ?: Long.MAX_VALUE) <= keyword.toLong()) && (it.time!!.min!! > 45L)
                            75L -> ((it.time?.min ?: Long.MAX_VALUE) <= keyword.toLong()) && (it.time!!.min!! > 60L)
                            90L -> ((it.time?.min ?: Long.MAX_VALUE) <= keyword.toLong()) && (it.time!!.min!! > 75L)
                            else -> true
                        }
                    })
                }
            }
            // Publishing the filtered list triggers the filteredListTrainings observer, which
            // redraws the grid.
            trainingsViewModel.updateFilteredList(tempList)
        })

        // The layout is inflated only after the observers are registered. LiveData delivers values
        // only once the view lifecycle is started, so the synthetic view references inside the
        // observers resolve against this layout.
        return inflater.inflate(R.layout.fragment_trainings, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Two columns; the grid redraws whenever a new adapter is installed by the
        // filteredListTrainings observer.
        list_trainings.layoutManager = GridLayoutManager(activity, 2)
        list_trainings.addItemDecoration(GridItemDecoration(30, 2))

        // Clear the corresponding filter
        trainings_filters_active_cross_target.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_target).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.trainings_filters_active_label_target).text = ""
            // Resetting to index 0 fires the spinner's listener, which writes the index-0 pair as
            // this filter's value, so the list is filtered again.
            requireView().findViewById<AppCompatSpinner>(R.id.trainings_filters_spinner_target).setSelection(0)
        }

        // Clear the corresponding filter
        trainings_filters_active_cross_level.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_level).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.trainings_filters_active_label_level).text = ""
            // The level chip is cleared the same way: hide it, blank its label, and reset the
            // spinner to index 0.
            requireView().findViewById<AppCompatSpinner>(R.id.trainings_filters_spinner_level).setSelection(0)
        }

        // Clear the corresponding filter
        trainings_filters_active_cross_duration.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_duration).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.trainings_filters_active_label_duration).text = ""
            // Index 0 maps to "0", the duration option that keeps every training.
            requireView().findViewById<AppCompatSpinner>(R.id.trainings_filters_spinner_duration).setSelection(0)
        }

        // Clear the corresponding filter
        trainings_filters_active_cross_coach.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_coach).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.trainings_filters_active_label_coach).text = ""
            // Resetting the coach spinner writes the second value of the pair at index 0 as the
            // coach filter.
            requireView().findViewById<AppCompatSpinner>(R.id.trainings_filters_spinner_coach).setSelection(0)
        }

        // Clear the corresponding filter
        trainings_filters_active_cross_tools.setOnClickListener {
            requireView().findViewById<LinearLayout>(R.id.trainings_filters_active_layout_tools).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.trainings_filters_active_label_tools).text = ""
            // Resetting the tools spinner writes the second value of the pair at index 0 as the
            // "tool" filter.
            requireView().findViewById<AppCompatSpinner>(R.id.trainings_filters_spinner_tools).setSelection(0)
        }

        // Order Button
        button_order_trainings.setOnClickListener {
            // Toggles the row of sort options; it does not change the list by itself.
            if (orders_radiogroup_trainings.visibility !=  View.VISIBLE) {
                orders_radiogroup_trainings.visibility = View.VISIBLE
            } else {
                orders_radiogroup_trainings.visibility = View.GONE
            }
        }

        trainings_order_1.setOnClickListener {
            // Sorts only the currently filtered list, by createdDate from oldest to newest; the
            // full list is untouched.
            trainingsViewModel.updateFilteredList(
                ArrayList(trainingsViewModel
                        .getFilteredList()
                        .sortedBy { it.createdDate })
            )
        }

        trainings_order_2.setOnClickListener {
            // Highest rating first.
            trainingsViewModel.updateFilteredList(
                ArrayList(trainingsViewModel
                        .getFilteredList()
                        .sortedByDescending { it.rating })
            )
        }

        trainings_order_3.setOnClickListener {
            // Sorts by name ascending; sortedBy puts null names first.
            trainingsViewModel.updateFilteredList(
                ArrayList(trainingsViewModel.getFilteredList().sortedBy { it.name })
            )
        }

        // Close filters
        trainings_icon_hide_filters.setOnClickListener {
            // Undoes what opening the panel did: the titles, bottom navigation and toolbar come
            // back.
            trainings_shade_layout.visibility = View.GONE
            layout_titles.visibility = View.VISIBLE
            activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.visibility = View.VISIBLE
            activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.VISIBLE
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the keyboard, which may still be open from the search box.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        trainings_filters_apply.setOnClickListener {
            // Filters already take effect as each selection or keystroke happens, so apply only
            // closes the panel, exactly like the hide icon.
            trainings_shade_layout.visibility = View.GONE
            layout_titles.visibility = View.VISIBLE
            activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.visibility = View.VISIBLE
            activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.VISIBLE

            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        // Open Filters
        button_filter_trainings.setOnClickListener {
            // Covers the screen with the filter panel and hides the titles, bottom navigation and
            // toolbar, which the hide icon and apply button restore.
            trainings_shade_layout.visibility = View.VISIBLE
            layout_titles.visibility = View.GONE
            activity?.findViewById<BottomNavigationView>(R.id.bottom_nav_view)?.visibility = View.GONE
            activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE
            trainings_filters_searchbox.isEnabled = true
        }

        // Search bar
        trainings_filters_searchbox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every text change replaces the "query" filter and triggers a full filter pass.
                trainingsViewModel.updateActiveFilters("query", s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int,
                                       count: Int) {
            }
        })

        // Apply filters on "done"
        trainings_filters_searchbox.setOnEditorActionListener{ v, actionId, keyEvent ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done goes through the apply button, so the panel closes and the keyboard
                    // hides. Returning true tells the editor the action was handled, while other
                    // actions fall through.
                    trainings_filters_apply.callOnClick()
                    true
                }
                else -> false
            }
        }

    }
}
