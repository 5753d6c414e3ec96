/*
 * Holds the latest news list as LiveData. updateList uses postValue, so a background thread can
 * call it, and observers receive only the most recent value.
 */
package com.obrizo.swimin.app.news

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrizo.swimin.storage.model.domain.News

class NewsViewModel : ViewModel() {

    private val _listNews = MutableLiveData<ArrayList<News>>()
    val listNews: LiveData<ArrayList<News>> = _listNews

    fun updateList(arrayList: ArrayList<News>){
        _listNews.postValue(arrayList)
    }

}
