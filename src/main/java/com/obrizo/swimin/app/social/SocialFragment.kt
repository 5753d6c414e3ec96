/*
 * Hosts the social feed. It observes the view model's list, starts a fetch through
 * ApiRequestHelper and shows the results in a two-column staggered grid. Each time a list is
 * posted, a new SocialAdapter is built around it and set on the RecyclerView.
 */
package com.obrizo.swimin.app.social

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.GridItemDecoration
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SocialFragment : Fragment() {

    private val socialViewModel: SocialViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The observer is registered before inflation, but it only runs once the view lifecycle is
        // started, so requireView() returns the inflated layout.
        socialViewModel.listSocial.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<RecyclerView>(R.id.list_social).adapter = SocialAdapter(it)
            requireView().findViewById<RecyclerView>(R.id.list_social).adapter?.notifyDataSetChanged()
        })

        // The request runs in a coroutine off the main thread. updateList posts the result, so the
        // observer receives it on the main thread.
        GlobalScope.launch {
            socialViewModel.updateList(ApiRequestHelper(context).listSocial())
        }

        return inflater.inflate(R.layout.fragment_social, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The layout manager and spacing are set here because the view exists only after
        // inflation.
        requireView().findViewById<RecyclerView>(R.id.list_social).layoutManager =
            StaggeredGridLayoutManager(
                2,
                StaggeredGridLayoutManager.VERTICAL
            )
        requireView().findViewById<RecyclerView>(R.id.list_social)
            .addItemDecoration(GridItemDecoration(10, 4))
    }
}
