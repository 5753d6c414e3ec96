/*
 * Shows the news list. Each time the view is created, a coroutine fetches news through
 * ApiRequestHelper and posts the result into NewsViewModel. The view's observer then installs a
 * new NewsAdapter on the RecyclerView for every list emitted.
 */
package com.obrizo.swimin.app.news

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

class NewsFragment : Fragment(){

    private val newsViewModel: NewsViewModel by viewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // GlobalScope runs the fetch off the main thread and is not tied to the fragment's
        // lifecycle, which is why the result reaches the view model through postValue.
        GlobalScope.launch { // Coroutine
            newsViewModel.updateList(ApiRequestHelper(context).listNews())
        }

        return inflater.inflate(R.layout.fragment_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_news).layoutManager = layoutManager

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, and a list
        // the view model already holds is delivered again when the view is recreated.
        newsViewModel.listNews.observe(viewLifecycleOwner) {

            requireView().findViewById<RecyclerView>(R.id.list_news).adapter = NewsAdapter(it)
            requireView().findViewById<RecyclerView>(R.id.list_news).adapter?.notifyDataSetChanged()
        }

    }

}
