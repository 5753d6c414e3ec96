/*
 * Holds the targets screen's state as LiveData: the list of targets, the list of levels, the
 * chosen level and the chosen target ids. The update methods post new values, and the get methods
 * read the current value, using an empty list or 0 when nothing has been set.
 */
package com.obrizo.swimin.app.targets

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrizo.swimin.storage.model.domain.Level
import com.obrizo.swimin.storage.model.domain.Target

class TargetsViewModel : ViewModel() {

    private val _listTargets = MutableLiveData<ArrayList<Target>>()
    private val _listLevels = MutableLiveData<ArrayList<Level>>()
    private val _chosenLevel = MutableLiveData<Long>()
    private val _chosenListTarget = MutableLiveData<ArrayList<Long>>()


    val listTargets: LiveData<ArrayList<Target>> = _listTargets
    val listLevels: LiveData<ArrayList<Level>> = _listLevels
    val chosenLevel: LiveData<Long> = _chosenLevel
    val chosenListTarget: LiveData<ArrayList<Long>> = _chosenListTarget


    fun updateListTargets(arrayList: ArrayList<Target>) {
        // postValue applies the value later on the main thread, so getListTargets called right
        // after this may still return the previous list.
        _listTargets.postValue(arrayList)
    }

    fun updateListLevels(arrayList: ArrayList<Level>) {
        _listLevels.postValue(arrayList)
    }

    fun updateChosenLevel(lv: Long) {
        _chosenLevel.postValue(lv)
    }

    fun updateChosenListTarget(list: ArrayList<Long>) {
        _chosenListTarget.postValue(list)
    }

    fun getListTargets() : ArrayList<Target>{
        // When nothing has been posted yet, this returns a new empty list, and changes made to it
        // are not kept here.
        return _listTargets.value ?: ArrayList()
    }

    fun getListLevels() : ArrayList<Level>{
        return _listLevels.value ?: ArrayList()
    }

    fun getChosenLevel() : Long {
        // Returns 0 while no level has been chosen.
        return _chosenLevel.value ?: 0
    }

    fun getChosenListTarget() : ArrayList<Long> {
        return _chosenListTarget.value ?: ArrayList()
    }

}
