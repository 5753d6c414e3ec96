/*
 * Holds the exercise screens' data: the exercise list, one exercise's detail and the trainings
 * related to it. Each is a private MutableLiveData shown to callers only as read-only LiveData,
 * and values go in through postValue so callers may run off the main thread.
 */
package com.obrizo.swimin.app.exercises

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.storage.model.domain.Exercise
import com.obrizo.swimin.storage.model.domain.Training

class ExercisesViewModel : ViewModel() {

    //LISTA ESERCIZI
    private val _listExercises = MutableLiveData<ArrayList<Exercise>>()
    val listExercises: LiveData<ArrayList<Exercise>> = _listExercises

    //DETTAGLIO ESERCIZIO
    private val _exercise = MutableLiveData<Exercise>()
    val exercise: LiveData<Exercise> = _exercise
    //ALLENAMENTI ASSOCIATI ALL'ESERCIZIO
    private val _relatedTrainings = MutableLiveData<ArrayList<Training>>()
    val relatedTrainings: LiveData<ArrayList<Training>> = _relatedTrainings

    fun updateList(arrayList: ArrayList<Exercise>) {
        _listExercises.postValue(arrayList)
    }

    /**
     * Runs both lookups in turn on the caller's thread, each with a new ApiRequestHelper. The
     * detail is posted before the related trainings are fetched.
     */
    fun updateItem(context: Context, id: Long) {
        _exercise.postValue(ApiRequestHelper(context).getExercise(id))
        _relatedTrainings.postValue(ApiRequestHelper(context).getExerciseRelatedTrainings(id))
    }
}
