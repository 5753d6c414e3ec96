package com.obrizo.swimin.app.dashboard

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrizo.swimin.storage.model.domain.Target
import com.obrizo.swimin.storage.model.domain.Training

/**
 * Holds the dashboard's trainings, targets and target filter. Every update uses postValue, so each
 * method may be called from any thread.
 */
class DashboardViewModel : ViewModel() {

    private val _listTargets = MutableLiveData<ArrayList<Target>>()
    private val _targetFilter = MutableLiveData<Pair<String, Int>>()
    private val _filteredSwimList = MutableLiveData<ArrayList<Training>>()

    val listTargets: LiveData<ArrayList<Target>> = _listTargets
    // Code of the chosen target and its position in the strip; "" or "all" means no filter
    val targetFilter: LiveData<Pair<String, Int>> = _targetFilter
    val filteredSwimList: LiveData<ArrayList<Training>> = _filteredSwimList

    // The current list and filter are also kept here, because postValue reaches the LiveData only
    // later on the main thread and a getter called right after an update must already see it.
    @Volatile
    private var swimList: ArrayList<Training> = arrayListOf()
    @Volatile
    private var currentFilter: Pair<String, Int> = Pair("", 0)

    /**
     * The current filter, Pair("", 0) until one is chosen.
     */
    val filter: Pair<String, Int>
        get() = currentFilter

    /**
     * postValue is used so this can be called from a background coroutine. The filtered list is
     * rebuilt with the current filter.
     */
    fun updateList(arrayList: ArrayList<Training>) {
        swimList = arrayList
        _filteredSwimList.postValue(applyFilter(arrayList, currentFilter.first))
    }

    /**
     * Returns the held list itself, not a copy. updateList replaces that list instead of changing
     * it.
     */
    fun getList(): ArrayList<Training> {
        return swimList
    }

    /**
     * The list is published as received; context is not needed to build it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun updateListTargets(list: ArrayList<Target>, context: Context?) {
        _listTargets.postValue(list)
    }

    /**
     * Stores the new filter and rebuilds the filtered list from the current one.
     */
    fun updateTargetFilter(pair: Pair<String, Int>) {
        currentFilter = pair
        _targetFilter.postValue(pair)
        _filteredSwimList.postValue(applyFilter(swimList, pair.first))
    }

    /**
     * Posts the list as given, without touching swimList or the filter. The next updateList or
     * updateTargetFilter replaces it.
     */
    fun updateFilteredList(arrayList: ArrayList<Training>) {
        _filteredSwimList.postValue(arrayList)
    }

    /**
     * An empty code or "all" keeps the whole list; any other code keeps only the trainings whose
     * target has that code, so trainings without a target are dropped.
     */
    private fun applyFilter(list: ArrayList<Training>, code: String): ArrayList<Training> {
        return if (code != "" && code != "all") {
            ArrayList(list.filter { it.target?.code == code })
        } else {
            // With no filter the same list object is returned, so filteredSwimList and getList
            // then share one list.
            list
        }
    }
}
