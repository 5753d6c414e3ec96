/*
 * Shows the exercise list screen. It observes the view model's list, then fetches the list from
 * the API in a coroutine and hands it to the view model, which posts it back to that observer.
 * Each list that arrives puts a new ExercisesAdapter on the RecyclerView, and onViewCreated gives
 * that RecyclerView a vertical LinearLayoutManager.
 */
package com.obrizo.swimin.app.exercises

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 *
 * Fragment display for NavigationHost.
 */
class ExercisesFragment : Fragment() {

    private val exercisesViewModel: ExercisesViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed. Each update
        // builds a fresh adapter instead of changing the old one.
        exercisesViewModel.listExercises.observe(viewLifecycleOwner, {
            view!!.findViewById<RecyclerView>(R.id.list_exercises).adapter = ExercisesAdapter(it)
            view!!.findViewById<RecyclerView>(R.id.list_exercises).adapter?.notifyDataSetChanged()
        })
        // This runs off the main thread, which is why updateList posts the value rather than
        // setting it.
        GlobalScope.launch {
            exercisesViewModel.updateList(ApiRequestHelper(context).listExercises())
        }

        return inflater.inflate(R.layout.fragment_exercises, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The RecyclerView is only reachable here, after onCreateView has returned the inflated
        // layout.
        requireView().findViewById<RecyclerView>(R.id.list_exercises).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
    }
}
