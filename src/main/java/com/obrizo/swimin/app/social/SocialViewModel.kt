/*
 * Keeps the social list across configuration changes and exposes it read-only as LiveData.
 */
package com.obrizo.swimin.app.social

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrizo.swimin.storage.model.domain.Social
import java.util.ArrayList

class SocialViewModel : ViewModel() {

    private val _listSocial: MutableLiveData<ArrayList<Social>> = MutableLiveData()
    val listSocial: LiveData<ArrayList<Social>> = _listSocial
    fun updateList(arrayList: ArrayList<Social>) {
        // postValue is safe from any thread and delivers only the latest posted value on the main
        // thread.
        _listSocial.postValue(arrayList)
    }
}
