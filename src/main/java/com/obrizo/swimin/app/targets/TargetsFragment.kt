/*
 * Lets the user choose one level and a set of targets and saves the choice to the server. Creating
 * the view starts a background refresh of the stored user and then loads the target list, level
 * list and current choices into the view model. The observers in setupViewModels rebuild the
 * adapters on each change and write the choices to preferences. The save button blocks touches,
 * backs up the stored user and sends an update. On the UI thread it then either stores the
 * response or restores the backup.
 */
package com.obrizo.swimin.app.targets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.GridItemDecoration
import com.obrizo.swimin.helpers.PreferenceHelper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class TargetsFragment : Fragment() {
    private val targetsViewModel: TargetsViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        setupViewModels()

        // The refresh runs before the loads below, so they read the freshly stored user. If the
        // refresh fails or returns bad JSON, the previously stored user stays. The password read
        // before the refresh is handed to putAll.
        GlobalScope.launch {
            val currentUser = PreferenceHelper(activity).getUser()
            val req = ApiRequestHelper(activity).refreshData()
            if(req.first) {
                try {
                    val jsonobj = JSONObject(req.second)
                    PreferenceHelper(activity).putAll(jsonobj, currentUser.password)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            targetsViewModel.updateListTargets(ApiRequestHelper(context).listTargets())
            targetsViewModel.updateListLevels(ApiRequestHelper(context).listLevels())
            // With no stored level, 0 is chosen. With no stored targets, an empty list is used,
            // copied into an ArrayList.
            targetsViewModel.updateChosenLevel(PreferenceHelper(context).getUser().level ?: 0)
            targetsViewModel.updateChosenListTarget((ArrayList(PreferenceHelper(context).getUser().targets ?: listOf())))
        }


        return inflater.inflate(R.layout.fragment_targets, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar shows a caret as its navigation icon, and its overflow icon is hidden.
        activity?.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon =
            (activity as AppCompatActivity).getDrawable(R.drawable.ic_caret_left)

        activity?.findViewById<Toolbar>(R.id.toolbar)?.overflowIcon?.setVisible(false, false)

        val levelsList = requireView().findViewById<RecyclerView>(R.id.list_levels)
        levelsList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        val targetsList = requireView().findViewById<RecyclerView>(R.id.list_targets)
        targetsList.layoutManager = GridLayoutManager(activity, 2)

        requireView().findViewById<RecyclerView>(R.id.list_targets).addItemDecoration(GridItemDecoration(5, 8))

        val button = requireView().findViewById<AppCompatButton>(R.id.button_targets_levels_save)

        button.setOnClickListener {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE

            // FLAG_NOT_TOUCHABLE is both the flag and the mask, so only that bit changes. It
            // blocks input on the whole window until the callback clears it.
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            // Taken before the request, since the user may leave this screen before it returns.
            val mainContext = activity as AppCompatActivity

            GlobalScope.launch {
                // The backup is taken before sending so that onUpdateError can restore it.
                PreferenceHelper(context).doUserBackup()

                val resp = ApiRequestHelper(context).sendUserUpdate()

                mainContext.runOnUiThread {
                    // The flag is cleared before the view check, so the window becomes touchable
                    // again even when this screen is gone.
                    mainContext.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (this@TargetsFragment.view == null) return@runOnUiThread      // the user has left this screen

                    val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
                    progressBar.visibility = View.GONE

                    // resp.first tells success and resp.second carries the response text.
                    if (resp.first) onUpdateSuccessful(resp.second)
                    else onUpdateError(resp.second)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.invisible_topright_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // The menu is inflated but its nav_account item is hidden.
        val item = menu.findItem(R.id.nav_account)
        item.isVisible = false
    }

    private fun setupViewModels() {
        // Each new target list gets a fresh adapter, built with the currently chosen targets.
        targetsViewModel.listTargets.observe(viewLifecycleOwner) { list ->
            requireView().findViewById<RecyclerView>(R.id.list_targets).adapter =
                TargetsAdapter(list, targetsViewModel.getChosenListTarget())
            requireView().findViewById<RecyclerView>(R.id.list_targets).adapter?.notifyDataSetChanged()
        }

        targetsViewModel.listLevels.observe(viewLifecycleOwner) { _ ->
            val adapter = LevelsAdapter(
                targetsViewModel.getListLevels(),
                targetsViewModel.getChosenLevel()
            )
            // A click only updates chosenLevel. The chosenLevel observer then refreshes the
            // adapter and the preference. An item with a null id changes nothing.
            adapter.onItemClick = { item, i ->
                item.id?.let { targetsViewModel.updateChosenLevel(it) }
                requireView().findViewById<RecyclerView>(R.id.list_levels).scrollToPosition(i)
            }
            requireView().findViewById<RecyclerView>(R.id.list_levels).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.list_levels).adapter?.notifyDataSetChanged()
        }

        // The cast expects list_levels to already hold the LevelsAdapter that the listLevels
        // observer sets.
        targetsViewModel.chosenLevel.observe(viewLifecycleOwner) { l ->
            (requireView().findViewById<RecyclerView>(R.id.list_levels).adapter as LevelsAdapter).changeLevel(
                l
            )
            requireView().findViewById<RecyclerView>(R.id.list_levels).adapter?.notifyDataSetChanged()
            // The chosen level is kept under the "level" key.
            PreferenceHelper(context).putLongPref("level", l)
        }

        targetsViewModel.chosenListTarget.observe(viewLifecycleOwner) { list ->

            val adapter = TargetsAdapter(targetsViewModel.getListTargets(), list)
            // A click toggles a target. With chosen ids [3, 7], clicking 7 gives [3] and clicking
            // 5 gives [3, 5]. Both branches push the list back, so this observer rebuilds the
            // adapter and saves the ids.
            adapter.onItemClick = { item, _ ->
                val targetsCopy = targetsViewModel.getChosenListTarget()

                if(targetsCopy.contains(item.id)) {
                    targetsCopy.remove(item.id)
                    targetsViewModel.updateChosenListTarget(targetsCopy)
                } else {
                    item.id?.let { targetsCopy.add(it) }
                    targetsViewModel.updateChosenListTarget(targetsCopy)
                }
            }

            requireView().findViewById<RecyclerView>(R.id.list_targets).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.list_targets).adapter?.notifyDataSetChanged()

            // Ids are stored as strings, so [3, 5] becomes "3" and "5".
            PreferenceHelper(context).putStringSetPref("targets", list.map { t -> t.toString() }.toTypedArray())
        }
    }

    private fun onUpdateSuccessful(response: String) {
        saveInfo(response)

        Toast.makeText(activity, getString(R.string.update_successful), Toast.LENGTH_SHORT)
            .show()
    }

    private fun onUpdateError(response: String) {
        // The values stored locally go back to those backed up before the send.
        PreferenceHelper(context).doUserRestoreBackup()

        // A response of exactly "active" selects the not-active message. Any other failure gets
        // the generic error.
        Toast.makeText(
            activity,
            if (response == "active") getString(R.string.user_not_active) else getString(R.string.update_error),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun saveInfo(response: String) {
        try {
            val jsonobj = JSONObject(response)
            // Unlike the refresh in onCreateView, null is passed here in place of a password. If
            // parsing fails, nothing is stored, yet the success toast is still shown.
            PreferenceHelper(context).putAll(jsonobj, null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
