/*
 * Holds one tool and the trainings linked to it for a screen to observe; updateItem fetches both
 * by id and publishes them through LiveData.
 */
package com.obrizo.swimin.app.tools

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.storage.model.domain.Tool
import com.obrizo.swimin.storage.model.domain.Training

class ToolsViewModel : ViewModel() {

    //DETTAGLIO ATTREZZO
    private val _tool = MutableLiveData<Tool>()
    val tool: LiveData<Tool> = _tool
    //ALLENAMENTI ASSOCIATI ALL'ATTREZZO
    private val _relatedTrainings = MutableLiveData<ArrayList<Training>>()
    val relatedTrainings: LiveData<ArrayList<Training>> = _relatedTrainings

    /**
     * The two lookups run one after the other on the calling thread, and postValue lets this run
     * off the main thread; the tool is posted before its trainings.
     */
    fun updateItem(context: Context, id: Long) {
        _tool.postValue(ApiRequestHelper(context).getTool(id))
        _relatedTrainings.postValue(ApiRequestHelper(context).getToolRelatedTrainings(id))
    }
}
