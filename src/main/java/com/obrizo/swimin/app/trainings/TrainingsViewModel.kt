/*
 * Holds the trainings screen state for observers: the full list, the filtered list, the selected
 * training with its tools, the active filters, and the option lists for each filter. updateList
 * sets the full and filtered lists together, and updateFilteredList then replaces only the
 * filtered one. updateAllFilters builds every option list through ApiRequestHelper and puts an
 * empty placeholder first. Every write uses postValue, so it may run off the main thread, but
 * getters that read .value see the new data only after the main thread has applied the post.
 */
package com.obrizo.swimin.app.trainings

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.storage.model.domain.Tool
import com.obrizo.swimin.storage.model.domain.Training

class TrainingsViewModel : ViewModel() {

    private val _listTrainings = MutableLiveData<ArrayList<Training>>()
    private val _filteredListTrainings = MutableLiveData<ArrayList<Training>>()
    private val _training = MutableLiveData<Training>()
    private val _relatedTools = MutableLiveData<ArrayList<Tool>>()
    /**
     * Maps a filter key to its value as text; updateActiveFilters adds and removes entries.
     */
    private val _activeFilters = MutableLiveData<HashMap<String, String>>()

    /**
     * Each pair is a label and an id, and -1 stands for "no id".
     */
    private val _listTargetPairs = MutableLiveData<ArrayList<Pair<String?,Long>>>()
    private val _listLevelPairs = MutableLiveData<ArrayList<Pair<String?,Long>>>()
    private val _listDurationPairs = MutableLiveData<ArrayList<Pair<String?,Long>>>()
    private val _listCoachPairs = MutableLiveData<ArrayList<Pair<String?,Long>>>()
    private val _listToolPairs = MutableLiveData<ArrayList<Pair<String?,Long>>>()



    val listTrainings: LiveData<ArrayList<Training>> = _listTrainings
    val filteredListTrainings: LiveData<ArrayList<Training>> = _filteredListTrainings
    val training: LiveData<Training> = _training
    val relatedTools: LiveData<ArrayList<Tool>> = _relatedTools
    val activeFilters: LiveData<HashMap<String, String>> = _activeFilters

    val listTargetPairs: LiveData<ArrayList<Pair<String?,Long>>> = _listTargetPairs
    val listLevelPairs: LiveData<ArrayList<Pair<String?,Long>>> = _listLevelPairs
    val listDurationPairs: LiveData<ArrayList<Pair<String?,Long>>> = _listDurationPairs
    val listCoachPairs: LiveData<ArrayList<Pair<String?,Long>>> = _listCoachPairs
    val listToolPairs: LiveData<ArrayList<Pair<String?,Long>>> = _listToolPairs



    fun updateList(arrayList: ArrayList<Training>) {
        _listTrainings.postValue(arrayList)
        // Both fields receive the same list instance, so the filtered list starts equal to the
        // full one.
        _filteredListTrainings.postValue(arrayList)
    }
    fun updateFilteredList(arrayList: ArrayList<Training>) {
        _filteredListTrainings.postValue(arrayList)
    }
    fun updateAllFilters(context: Context) {

        // The placeholder comes first in every list. Its id of -1 is the value updateActiveFilters
        // treats as clearing a filter.
        val fakePair : Pair<String?, Long> = Pair("",-1)
        val targets = ArrayList(listOf(fakePair) + ApiRequestHelper(context).listTargets().map{Pair(it.name,it.id ?: -1)})
        _listTargetPairs.postValue(targets)

        val levels = ArrayList(listOf(fakePair) + ApiRequestHelper(context).listLevels().map{Pair(it.name,it.id ?: -1)})
        _listLevelPairs.postValue(levels)

        // Every duration has id -1, so only the label tells the options apart.
        val durations: ArrayList<Pair<String?, Long>> = arrayListOf(Pair("",-1L),Pair("< 45m",-1L), Pair("45m - 1h",-1L), Pair("1h - 1h15m",-1L), Pair("1h15m - 1h30m",-1L))
        _listDurationPairs.postValue(durations)

        // Coaches are grouped by type, and each type becomes both label and id. A null type gives
        // the label "null" and the id -1.
        val coaches = ArrayList(listOf(fakePair) + ApiRequestHelper(context).listCoaches().groupBy{it.type}.map{Pair(it.key.toString(),it.key ?: -1)})
        _listCoachPairs.postValue(coaches)

        val tools = ArrayList(listOf(fakePair) + ApiRequestHelper(context).listTools().map{Pair(it.name,it.id ?: -1)})
        _listToolPairs.postValue(tools)


    }
    fun getList(): ArrayList<Training> {
        // Returns an empty list while nothing has been applied yet, including when a postValue is
        // still pending.
        return _listTrainings.value ?: arrayListOf()
    }
    fun getFilteredList(): ArrayList<Training> {
        return _filteredListTrainings.value ?: arrayListOf()
    }


    fun updateItem(tr: Training) {
        _training.postValue(tr)
        // The tools are copied into a new ArrayList; null tools give an empty list.
        _relatedTools.postValue(ArrayList(tr.tools ?: arrayListOf()))
    }


    fun getFilters(): HashMap<String, String> {
        // Returns the stored map itself, so updateActiveFilters edits the same instance it then
        // posts.
        return _activeFilters.value ?: hashMapOf()
    }
    fun updateActiveFilters(key: String, value: String) {
        val filters = getFilters()

        // The filter is removed when the value is empty or "null", or when the key is not "query"
        // and the value parses to a negative number. "query" keeps any other text because the
        // short-circuit skips toLong. For example ("level","-1") is removed, ("level","3") is
        // stored, and ("query","abc") is stored. A non-numeric value for any other key makes
        // toLong throw NumberFormatException.
        if ((value == "" || value == "null") || ((key == "query" || value.toLong() < 0) && (key != "query"))) {
            if(filters.containsKey(key))
                filters.remove(key)
        } else {
            filters[key] = value
        }

        _activeFilters.postValue(filters)
    }








}
