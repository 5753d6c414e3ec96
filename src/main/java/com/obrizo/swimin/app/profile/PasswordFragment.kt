/*
 * Lets the user change their password: the save button checks the typed old password against the
 * stored "password" preference, then that the new and confirmed entries match, are non-empty and
 * are at least six characters long, and stops at the first failing check with a short toast. Once
 * the checks pass, it shows a progress bar, blocks touches, backs up the stored user data, stores
 * the new password and sends a user update off the main thread. The answer is handled on the UI
 * thread, where success saves the returned JSON and failure restores the backup.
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
import com.google.android.material.textfield.TextInputEditText

import org.json.JSONException
import org.json.JSONObject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PasswordFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the fragment is not asked for its menu, so onCreateOptionsMenu below
        // would not run.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity?.findViewById<Toolbar>(R.id.toolbar))?.navigationIcon =
            (activity as AppCompatActivity).getDrawable(R.drawable.ic_caret_left)
        (activity?.findViewById<Toolbar>(R.id.toolbar))?.overflowIcon?.setVisible(false, false)

        val buttonSave = requireView().findViewById<AppCompatButton>(R.id.button_password_save)
        buttonSave.setOnClickListener {
            // check password old
            val originalPassword = PreferenceHelper(context).getStringPref("password")
            // The comparison is exact and case-sensitive, and any mismatch ends the click before
            // anything is stored.
            if (requireView().findViewById<TextInputEditText>(R.id.txt_password_old).text.toString() != originalPassword) {
                Toast.makeText(
                    activity,
                    getString(R.string.old_password_incorrect),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // check password and confirm
            if (requireView().findViewById<TextInputEditText>(R.id.txt_password).text.toString() !=
                requireView().findViewById<TextInputEditText>(R.id.txt_password_confirm).text.toString()) {
                Toast.makeText(
                    activity,
                    getString(R.string.password_not_matching),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // check password not empty
            if (requireView().findViewById<TextInputEditText>(R.id.txt_password).text.toString() == "") {
                Toast.makeText(
                    activity,
                    getString(R.string.password_empty),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // check password length
            if (requireView().findViewById<TextInputEditText>(R.id.txt_password).text.toString().length < 6) {
                Toast.makeText(
                    activity,
                    getString(R.string.password_short),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            // Blocking touches on the whole window stops a second save from starting while the
            // request runs, and the flag is cleared when the answer arrives.
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            // Kept for the answer, since the user may leave this screen before it comes.
            val mainContext = activity as AppCompatActivity

            GlobalScope.launch {
                // Joining this inner job makes both preference writes finish before sendUserUpdate
                // starts.
                val updateInfo = GlobalScope.launch {
                    PreferenceHelper(context).doUserBackup()               // backup user information
                    PreferenceHelper(context).putStringPref("password", requireView().findViewById<TextInputEditText>(R.id.txt_password).text.toString())             // then save new password
                }
                updateInfo.join()
                // The first value of the result is the success flag, and the second is the
                // response text passed on to the success or error handler.
                val result = ApiRequestHelper(context)
                    .sendUserUpdate()

                mainContext.runOnUiThread {
                    // The flag is cleared before the view check, so touch input returns even when
                    // the user has already left this screen.
                    mainContext.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (this@PasswordFragment.view == null) return@runOnUiThread      // the user has left this screen
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                    if (result.first) {                 // success
                        onUpdateSuccessful(result.second)
                    } else {                            // error
                        onUpdateError(result.second)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.invisible_topright_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // The menu is inflated first so that the nav_account item exists when it is looked up and
        // hidden.
        menu.findItem(R.id.nav_account).isVisible = false
    }

    private fun onUpdateSuccessful(response: String) {
        saveInfo(response)
        Toast.makeText(activity, getString(R.string.update_successful), Toast.LENGTH_SHORT).show()
    }

    private fun onUpdateError(response: String) {
        // This call comes before the toast, so the backup is restored from preferences whatever
        // the response says.
        PreferenceHelper(context).doUserRestoreBackup()
        Toast.makeText(activity,
            if (response == "active") getString(R.string.user_not_active) else getString(R.string.update_error),
            Toast.LENGTH_SHORT).show()
    }

    private fun saveInfo(response: String) {
        // The response is read as one JSON object, and all of it is passed to putAll with a null
        // second argument. If it is not valid JSON, the stack trace is printed and nothing is
        // saved, but the success toast is still shown.
        try {
            val userinfo =
                JSONObject(response)

            PreferenceHelper(context).putAll(userinfo, null)
        } catch(e: JSONException) {
            e.printStackTrace()
        }
    }

}
