/*
 * Edits two push-notification switches, for news and trainings, seeded from stored preferences.
 * Saving shows a progress bar, blocks touches on the activity window, and then in a background
 * coroutine backs up the user's data, writes the two booleans locally and sends them to the server
 * with the user id. The result returns to the UI thread, where touches are re-enabled and, if the
 * view still exists, a success toast is shown or onUpdateError restores the backup. The order of
 * backup, local write and request is what lets a failed request roll the local settings back.
 */
package com.obrizo.swimin.app.profile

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

import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.google.android.material.checkbox.MaterialCheckBox

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationsFragment: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call, onCreateOptionsMenu below is not invoked for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set back button
        activity?.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon = (activity as AppCompatActivity).getDrawable(R.drawable.ic_caret_left)

        //hide menu
        activity?.findViewById<Toolbar>(R.id.toolbar)?.overflowIcon?.setVisible(false, false)

        requireView().findViewById<MaterialCheckBox>(R.id.check_notifications_news).isChecked = PreferenceHelper(context).getBoolPref("push_news")
        requireView().findViewById<MaterialCheckBox>(R.id.check_notifications_trainings).isChecked = PreferenceHelper(context).getBoolPref("push_trainings")

        // Touches stay blocked from this point until the UI-thread callback clears the flag, so no
        // second save can start while one is in flight.
        requireView().findViewById<AppCompatButton>(R.id.button_notifications_save).setOnClickListener {
            //show progress bar
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            //disable interactions
            activity?.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                       )

            // Kept for the answer, since the user may leave this screen before it comes.
            val mainContext = activity as AppCompatActivity

            // The inner job is joined so the backup and both writes finish before the request
            // reads the checkboxes and user id.
            GlobalScope.launch {
                //wait for the background backup
                GlobalScope.launch {
                    // The backup runs before the new values are written, so it holds the previous
                    // settings that onUpdateError restores.
                    PreferenceHelper(context).doUserBackup()
                    //save new preferences
                    PreferenceHelper(context).putBoolPref(
                        "push_news",
                        requireView().findViewById<MaterialCheckBox>(R.id.check_notifications_news).isChecked
                    )

                    PreferenceHelper(context).putBoolPref(
                        "push_trainings",
                        requireView().findViewById<MaterialCheckBox>(R.id.check_notifications_trainings).isChecked
                    )
                   }.join()

                //send new settings
                val id = PreferenceHelper(context).getUser().id.toString()
                val news = requireView().findViewById<MaterialCheckBox>(R.id.check_notifications_news).isChecked
                val trainings = requireView().findViewById<MaterialCheckBox>(R.id.check_notifications_trainings).isChecked
                // The result is a pair: first tells whether the update succeeded, second is the
                // response text passed on to the handlers.
                val requestResult = ApiRequestHelper(context).updateNotificationsSettings(id, news, trainings)

                //return to main thread
                mainContext.runOnUiThread {
                    // allow interactions
                    mainContext.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // The flag was cleared on the activity window first, so touches come back even
                    // when this fragment's view is gone.
                    if (this@NotificationsFragment.view == null) return@runOnUiThread      // the user has left this screen
                    // hide progress bar
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

                    if (requestResult.first)
                        onUpdateSuccessful(requestResult.second)
                    else onUpdateError(requestResult.second)
                }
            }
        }

    }

    /**
     * The inflated menu's account item is hidden on this screen.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.invisible_topright_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)

        menu.findItem(R.id.nav_account).isVisible = false
    }

    fun onUpdateSuccessful(response: String) {
        Toast.makeText(
            activity,
            getString(R.string.update_successful),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Restoring the backup puts the locally stored user data back to what it was before this save;
     * a response of exactly "active" picks the not-active message, and any other text picks the
     * generic error.
     */
    fun onUpdateError(response: String) {
        PreferenceHelper(context).doUserRestoreBackup()

        Toast.makeText(
            activity,
            if(response == "active") getString(R.string.user_not_active) else getString(R.string.update_error),
            Toast.LENGTH_SHORT
        ).show()
    }

}
