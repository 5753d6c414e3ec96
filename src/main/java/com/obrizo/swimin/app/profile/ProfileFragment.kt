/*
 * Shows the user's profile for editing: each field is filled from PreferenceHelper string prefs
 * when the view is created and written back when Save is pressed. Saving backs up the stored user,
 * copies the form into prefs on a background coroutine, then sends the update through
 * ApiRequestHelper. On success the response JSON is handed to PreferenceHelper.putAll; on failure
 * the backup is restored. A shared Calendar links the loaded birth date to the date picker, and a
 * sorted list of country code and name pairs feeds the spinner and maps the chosen name back to a
 * code.
 */
package com.obrizo.swimin.app.profile

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obrizo.swimin.R
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ProfileFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so onCreateOptionsMenu is called, which hides the nav_account item on this
        // screen.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.findViewById<Toolbar>(R.id.toolbar)?.navigationIcon =
            (activity as AppCompatActivity).getDrawable(R.drawable.ic_caret_left)

        activity?.findViewById<Toolbar>(R.id.toolbar)?.overflowIcon?.setVisible(false, false)

        //Date picker
        val cal = Calendar.getInstance()
        // Writes the picked date into the shared cal, so the next time the picker opens it starts
        // at that date. The month comes zero-based, as Calendar.MONTH expects: picking 5 March
        // 1990 gives month 2 and shows 05/03/1990.
        val dateSetListener = DatePickerDialog.OnDateSetListener { picker, year, month, dayOfMonth ->
            val myFormat = "dd/MM/yyyy"
            val sdf = SimpleDateFormat(myFormat, Locale.ITALY)
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            requireView().findViewById<MaterialTextView>(R.id.txt_dob)!!.text = sdf.format(cal.time)
        }
        //end date picker

        // Country
        val locales = Locale.getISOCountries()
        // Pairs each ISO code with its name in the device locale, sorted by name. The spinner
        // lists the names in this same order. On save, the chosen name is matched back to its
        // code.
        val countries = locales.map { country ->
            Pair(country, Locale("", country).displayCountry)
        }.sortedBy { it.second }

        requireView().findViewById<AppCompatButton>(R.id.button_profile_save)!!.setOnClickListener{
            requireView().findViewById<ProgressBar>(R.id.progress_bar)!!.visibility = View.VISIBLE
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            // Save runs off the main thread. The touch-blocking flag and spinner set just above
            // stay until the runOnUiThread block clears them, so every path must reach it. The
            // activity is kept for it, since the user may leave this screen before the answer.
            val mainContext = activity as AppCompatActivity
            GlobalScope.launch {
                // This inner job is joined before sendUserUpdate, so every form value is already
                // in prefs when the request is sent.
                val job = GlobalScope.launch {
                    // Taken before any field is overwritten, so onUpdateError can put the old
                    // values back with doUserRestoreBackup.
                    PreferenceHelper(context).doUserBackup()
                    PreferenceHelper(context).putStringPref("firstName",requireView().findViewById<TextInputEditText>(R.id.txt_firstname)!!.text.toString())
                    PreferenceHelper(context).putStringPref("lastName",requireView().findViewById<TextInputEditText>(R.id.txt_lastname)!!.text.toString())
                    PreferenceHelper(context).putStringPref("email",requireView().findViewById<TextInputEditText>(R.id.txt_email)!!.text.toString())
                    PreferenceHelper(context).putStringPref("address",requireView().findViewById<TextInputEditText>(R.id.txt_address)!!.text.toString())
                    var simpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
                    var formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    // Turns the displayed dd/MM/yyyy text into the stored form at midnight, e.g.
                    // 05/03/1990 becomes 1990-03-05T00:00:00. Empty or unparsable text is stored
                    // as "".
                    var birthDate = try { formatter.format(simpleDateFormat.parse(requireView().findViewById<MaterialTextView>(R.id.txt_dob)!!.text.toString()))  } catch (e: Exception) { "" }
                    PreferenceHelper(context).putStringPref("birthDate",birthDate)
                    PreferenceHelper(context).putStringPref("city",requireView().findViewById<TextInputEditText>(R.id.txt_city)!!.text.toString())
                    // Stores the code of the pair whose name equals the spinner's selected text.
                    // For example, if "Italy" is selected, "IT" is stored.
                    PreferenceHelper(context).putStringPref("country",countries.filter{country -> country.second == requireView().findViewById<AppCompatSpinner>(R.id.spinner_country)!!.selectedItem.toString()}[0].first)
                    PreferenceHelper(context).putStringPref("telephone",requireView().findViewById<TextInputEditText>(R.id.txt_telefono)!!.text.toString())
                }
                job.join()
                val result = ApiRequestHelper(context).sendUserUpdate()
                mainContext.runOnUiThread {
                    // Cleared on the kept activity's window before the view check, so touches come
                    // back even if the fragment's view is already gone.
                    mainContext.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    if (this@ProfileFragment.view == null) return@runOnUiThread      // the user has left this screen
                    requireView().findViewById<ProgressBar>(R.id.progress_bar)!!.visibility = View.GONE
                    // The result's first value is the success flag. The second is passed on as the
                    // response body, or as the error text checked in onUpdateError.
                    if (result.first) {
                        onUpdateSuccessful(result.second)
                    } else {
                        onUpdateError(result.second)
                    }
                }

            }
        }
        requireView().findViewById<MaterialTextView>(R.id.txt_dob)!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(vw: View) {
                DatePickerDialog(activity!!,
                    dateSetListener,
                    // open the picker at the date currently held by cal
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)).show()
            }
        })

        requireView().findViewById<TextInputEditText>(R.id.txt_firstname)!!.setText(PreferenceHelper(activity).getStringPref("firstName"))
        requireView().findViewById<TextInputEditText>(R.id.txt_lastname)!!.setText(PreferenceHelper(activity).getStringPref("lastName"))
        requireView().findViewById<TextInputEditText>(R.id.txt_email)!!.setText(PreferenceHelper(activity).getStringPref("email"))
        requireView().findViewById<TextInputEditText>(R.id.txt_address)!!.setText(PreferenceHelper(activity).getStringPref("address"))
        //Birth date

        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        val target = SimpleDateFormat("dd/MM/yyyy")
        try{
            // Converts the stored birth date back into the dd/MM/yyyy display form. If parsing
            // fails, for example because the pref is empty, the field is left blank and cal stays
            // at the current date.
            val outputText = target.format(formatter.parse(PreferenceHelper(activity).getStringPref("birthDate")))
            requireView().findViewById<MaterialTextView>(R.id.txt_dob)!!.text = outputText
            // Moves cal to the stored date, so the picker opens there rather than at today.
            cal.time = formatter.parse(PreferenceHelper(activity).getStringPref("birthDate"))
        } catch (e: Exception){
            requireView().findViewById<MaterialTextView>(R.id.txt_dob)!!.text = ""
        }

        requireView().findViewById<TextInputEditText>(R.id.txt_city)!!.setText(PreferenceHelper(activity).getStringPref("city"))
        // The adapter holds only the display names, so position x in the spinner matches
        // countries[x].
        val ad = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, countries.map{it.second})
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<AppCompatSpinner>(R.id.spinner_country)!!.adapter = ad
        val country = PreferenceHelper(activity).getStringPref("country")
            // An empty stored code skips preselection, and the spinner stays on its first entry.
            if (country != "") {
                val countryList = requireView().findViewById<AppCompatSpinner>(R.id.spinner_country)!!.adapter
                // Walks the spinner positions, looks up the pair for each displayed name and
                // compares its code with the stored one. If the stored code is "FR", the loop
                // stops at the position showing France's name.
                for (x in 0 until countryList.count) {
                    val item = countries.firstOrNull { it.second == requireView().findViewById<AppCompatSpinner>(R.id.spinner_country)!!.adapter.getItem(x).toString() }
                        ?: Pair("IT", "Italy")
                    if (item.first == country) {
                        requireView().findViewById<AppCompatSpinner>(R.id.spinner_country)!!.setSelection(x)
                        break
                    }
                }
            }

        requireView().findViewById<TextInputEditText>(R.id.txt_telefono)!!.setText(PreferenceHelper(activity).getStringPref("telephone"))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is inflated and then its nav_account item is hidden, so the account entry does
        // not show on this screen.
        inflater.inflate(R.menu.invisible_topright_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        val item: MenuItem = menu.findItem(R.id.nav_account)
        item.isVisible = false
    }

    private fun onUpdateSuccessful(response: String){
        // The server response is stored first, then the success toast is shown.
        saveInfo(response)
        Toast.makeText(activity, getString(R.string.update_successful), Toast.LENGTH_SHORT).show()
    }

    private fun onUpdateError(response: String){
        PreferenceHelper(context).doUserRestoreBackup()
        // A response of exactly "active" shows the user_not_active message, and anything else
        // shows the generic error. Either way, the prefs written before the request are first
        // rolled back from the backup.
        Toast.makeText(activity, if(response == "active") getString(R.string.user_not_active) else getString(R.string.update_error), Toast.LENGTH_SHORT).show()
    }

    private fun saveInfo(response: String) {
        try {
            val jObj = JSONObject(response)
            val ph = PreferenceHelper(context)
            // The parsed response object goes to putAll. Malformed JSON is only printed, so prefs
            // keep the form values just saved and the success toast still appears.
            ph.putAll(jObj, null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
