/*
 * Shows one exercise in detail. Creating the view starts a coroutine that asks the view model to
 * load the item whose id came in the arguments. Once the view exists, two LiveData observers fill
 * in the title, abstract, HTML body, icon and a sideways list of related trainings whenever the
 * model publishes them. The options menu hides the account entry, passes choices to navigation,
 * and steps the abstract and body text sizes. The load and the view setup are not ordered against
 * each other, because LiveData hands the latest value to an observer when it starts observing.
 */
package com.obrizo.swimin.app.exercises.detail

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.app.exercises.ExercisesViewModel
import com.obrizo.swimin.app.trainings.TrainingsAdapter
import com.obrizo.swimin.helpers.CustomHtmlImageGetter
import com.bumptech.glide.Glide
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExercisesDetailFragment : Fragment() {

    /**
     * The viewModels() delegate scopes the model to this fragment, so another fragment instance
     * gets its own model.
     */
    private val exercisesViewModel: ExercisesViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        // The load runs on GlobalScope, so it is not tied to this fragment's lifecycle. A missing
        // "id" argument is passed to updateItem as -1. The context!! inside the block needs the
        // fragment to still be attached when the coroutine runs.
        GlobalScope.launch {
            exercisesViewModel.updateItem(context!!,arguments?.getLong("id") ?: -1)
        }
        return inflater.inflate(R.layout.fragment_exercises_detail, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //Toolbar
        activity?.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon = (activity as AppCompatActivity).getDrawable(R.drawable.ic_caret_left)
        //Recycler
        requireView().findViewById<RecyclerView>(R.id.exercises_detail_relatedTrainings).layoutManager = LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false)

        //LiveData
        exercisesViewModel.exercise.observe(viewLifecycleOwner, Observer { exercise ->
            requireView().findViewById<TextView>(R.id.exercises_detail_title).text = exercise.name
            requireView().findViewById<TextView>(R.id.exercises_detail_abstract).text = exercise.abstract
            // A null text renders as an empty body. The CustomHtmlImageGetter is built from the
            // context and the body view and is passed as the image getter for img tags in the
            // HTML.
            requireView().findViewById<TextView>(R.id.exercises_detail_fulltext).text = HtmlCompat.fromHtml(exercise.text ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY, CustomHtmlImageGetter(context!!,requireView().findViewById<TextView>(R.id.exercises_detail_fulltext)), null)
            // The icon value is appended to a fixed base address, then Glide loads it into the
            // image view, scaled with fitCenter.
            Glide.with(context!!).load("https://www.aquatics-media.example/" + exercise.icon).fitCenter().into(requireView().findViewById<AppCompatImageView>(R.id.exercises_detail_gif))
        })
        exercisesViewModel.relatedTrainings.observe(viewLifecycleOwner, Observer { relatedTrainings ->
            if (relatedTrainings.isEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.exercises_detail_relatedTitle).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.exercises_detail_relatedTrainings).visibility = View.GONE
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.exercises_detail_relatedTitle).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.exercises_detail_relatedTrainings).visibility = View.VISIBLE
                // Each emission builds a new adapter from the full list with the flag set to true,
                // replacing the one from the previous emission.
                requireView().findViewById<RecyclerView>(R.id.exercises_detail_relatedTrainings).adapter = TrainingsAdapter(relatedTrainings,true)
                requireView().findViewById<RecyclerView>(R.id.exercises_detail_relatedTrainings).adapter?.notifyDataSetChanged()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.textsize_topright_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The result of findItem is used directly, so the inflated menu must contain nav_account.
        menu.findItem(R.id.nav_account).isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem):Boolean {
        // Every menu choice first goes to NavigationUI, which navigates when the item id matches a
        // destination. The toolbar icon is then set back to the caret before the text-size ids are
        // checked.
        NavigationUI.onNavDestinationSelected(item, NavHostFragment.findNavController(fragmentManager!!.findFragmentById(R.id.nav_host_fragment)!!))
        activity?.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon = (activity as AppCompatActivity).getDrawable(R.drawable.ic_caret_left)
        when (item.itemId) {
            R.id.nav_increaseTextSize -> resizeTexts(true)
            R.id.nav_decreaseTextSize -> resizeTexts(false)
        }
        return super.onOptionsItemSelected(item)
    }

    // Steps both texts by 2sp; allowed while the abstract is above 12sp (shrinking) or below 22sp (growing)
    private fun resizeTexts(increase: Boolean){
        // textSize is in pixels, and dividing it by scaledDensity gives sp. For example, an
        // abstract at 21sp with increase passes the 21 < 22 test and becomes 23sp. At 22sp no more
        // growth happens. The body is moved by the same 2sp, but only the abstract's size is
        // checked.
        var shouldStep = requireView().findViewById<TextView>(R.id.exercises_detail_abstract)?.textSize?.div(resources.displayMetrics.scaledDensity)?.let {
            requireView().findViewById<TextView>(R.id.exercises_detail_abstract).textSize.div(resources.displayMetrics.scaledDensity) > 12 && !increase || requireView().findViewById<TextView>(R.id.exercises_detail_abstract).textSize.div(resources.displayMetrics.scaledDensity) < 22 && increase
        } ?: false
        if (shouldStep) {
            requireView().findViewById<TextView>(R.id.exercises_detail_abstract)?.setTextSize(TypedValue.COMPLEX_UNIT_SP,if (increase) (requireView().findViewById<TextView>(R.id.exercises_detail_abstract).textSize.div(resources.displayMetrics.scaledDensity) + 2) else (requireView().findViewById<TextView>(R.id.exercises_detail_abstract).textSize.div(resources.displayMetrics.scaledDensity) - 2))
            requireView().findViewById<TextView>(R.id.exercises_detail_fulltext)?.setTextSize(TypedValue.COMPLEX_UNIT_SP,if (increase) (requireView().findViewById<TextView>(R.id.exercises_detail_fulltext).textSize.div(resources.displayMetrics.scaledDensity) + 2) else (requireView().findViewById<TextView>(R.id.exercises_detail_fulltext).textSize.div(resources.displayMetrics.scaledDensity) - 2))
        }
    }
}
