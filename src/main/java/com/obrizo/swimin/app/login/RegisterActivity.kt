/*
 * Registration screen that either checks the typed name, email, password, country and consent
 * boxes and sends them through ApiRequestHelper, or sends a Facebook access token instead. Both
 * paths run the request in a GlobalScope coroutine, then return to the UI thread to hide the
 * progress bar and pass the (success flag, text) pair to onRegisterSuccessful or onRegisterError.
 * On success the text is parsed as JSON and stored with the typed password through
 * PreferenceHelper, then MainActivity replaces the task. The country spinner shows display names
 * in sorted order, and the same sorted pair list is handed to register so the chosen name can be
 * mapped back to its ISO code.
 */
package com.obrizo.swimin.app.login

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import java.io.IOException
import java.util.Locale

import kotlinx.android.synthetic.main.activity_register.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    /**
     * Created in onCreate and fed by onActivityResult, so it must exist before the Facebook login
     * screen returns a result.
     */
    private lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        /** FACEBOOK INITIALIZATION */
        callbackManager = CallbackManager.Factory.create()

        // On success the callback hands the access token string to facebookRegister, which shares
        // the same result handling as email registration.
        facebook_register_button.setPermissions("email")
        facebook_register_button.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {

                // The try only covers the synchronous part before the coroutine starts; the
                // network outcome is reported through onRegisterSuccessful or onRegisterError
                // instead.
                try
                {
                    // Get facebook Token
                    facebookRegister(result.accessToken.token.toString())
                }
                catch (e: IOException) {
                    e.printStackTrace()
                }
                catch (e:Exception) {
                    e.printStackTrace()
                }
            }

            override fun onCancel() {
                Log.d("FACEBOOK","CANCEL")

            }

            override fun onError(error: FacebookException) {
                Log.d("FACEBOOK", error.localizedMessage)
            }
        })

        /** OPEN LOGIN ACTIVITY */
        text_goToLoginLink.setOnClickListener {
            // Finishing here means Back from the login screen does not return to registration.
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }


        /** LOAD COUNTRIES */

        val locales = Locale.getISOCountries();
        // Each pair is (ISO code, display name). Locale("", iso) has no language, so
        // displayCountry is rendered in the device's default language, e.g. "DE" becomes "Germany"
        // on an English device.
        val countries = mutableListOf<Pair<String, String>>();
        val it: Iterator<String> = locales.iterator();

        while(it.hasNext()){
            val iso = it.next();
            val loc = Locale("", iso)
            countries.add(Pair(iso,loc.displayCountry));
        }

        // Sort by country name
        val arrayCountries = countries.sortedBy { it.second }
        val listCountries = arrayCountries.map {it.second}


        val adapter =
            ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listCountries)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_country.adapter = adapter;

        /** BUTTON SEND REGISTER REQUEST */

        button_sendRegister.setOnClickListener {
            try
            {
                register(arrayCountries)
            }
            catch (e: IOException) {
                e.printStackTrace()
            }
            catch (e:Exception) {
                e.printStackTrace()
            }

        }




        /** PRIVACY POLICY CLICK LINK */
        val privacyText = SpannableString(getString(R.string.register_privacy_text))
        val clickablePrivacy = object : ClickableSpan(){
            override fun onClick(widget: View) {
                val browserIntent  = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.nav_url_privacy)))
                startActivity(browserIntent)
            }

        }
        val colorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary))
        privacyText.setSpan(clickablePrivacy,0,privacyText.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacyText.setSpan(colorSpan,0,privacyText.length,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        lbl_privacy_clickable.text = privacyText
        lbl_privacy_clickable.movementMethod = LinkMovementMethod.getInstance();

        /** GET COUNTRY FROM DEVICE LOCALE */
        val  countryIsoCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0].country;
        } else {
            resources.configuration.locale.country;
        }

        // A locale without a region gives an empty code, and then the spinner keeps its default
        // first position.
        if ( countryIsoCode != "") {
            // DETERMINE SPINNER POSITION
            for (i in 0 until spinner_country.adapter.count) {
                // Each spinner name is looked up in arrayCountries to get its ISO code, falling
                // back to ("IT","Italy") if no name matches. With device code "FR", the loop stops
                // at the position whose name maps to "FR".
                if ((arrayCountries.find { it.second == spinner_country.adapter.getItem(i).toString() }
                        ?: Pair("IT", "Italy")).first == countryIsoCode) {
                    spinner_country.setSelection(i)
                    break;
                }
            }
        }

        /** SEND REGISTER REQUEST FROM PASSWORD */

        txt_password.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            // Only the Done key submits. Returning false for other actions leaves them to the
            // default editor handling.
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // SEND REGISTER
                    register(arrayCountries)

                    handled = true
                }
            }
            handled
        }
    }

    // Pass the activity result to the Facebook SDK.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook SDK needs this forwarded result to invoke the callback registered in
        // onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The checks run in this order and stop at the first failure, which shows a toast and sends
     * nothing: empty password, fewer than 6 characters (e.g. "abc12" has 5 and gives
     * password_short), confirmation mismatch, email pattern, privacy unchecked.
     */
    private fun register(arrayCountries: List<Pair<String, String>>) {
        // Check Register from email and password

        if (txt_password.text.toString() == "") {
            Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_SHORT).show()
            return;
        }
        if (txt_password.text.toString().length < 6) {
            Toast.makeText(this, getString(R.string.password_short), Toast.LENGTH_SHORT).show()
            return;
        }
        if (txt_password.text.toString() != txt_password_confirm.text.toString()) {
            Toast.makeText(this, getString(R.string.password_not_matching), Toast.LENGTH_SHORT).show()
            return;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(txt_email.text.toString()).matches()) {
            Toast.makeText(this, getString(R.string.email_not_valid), Toast.LENGTH_SHORT).show()
            return;
        }

        if ( !checkbox_privacy.isChecked) {
            Toast.makeText(this, getString(R.string.must_accept_privacy), Toast.LENGTH_SHORT).show()
            return;
        }

        // Stays visible until the UI-thread block inside the coroutine hides it.
        progress_bar.visibility = View.VISIBLE

        GlobalScope.launch{
            var api = ApiRequestHelper(this@RegisterActivity)
            // The ISO code is found by matching the selected display name in arrayCountries and
            // taking the first match. The marketing checkbox is sent as is, while privacy has
            // already been required above.
            var response = api.register(txt_firstname.text.toString(), txt_lastname.text.toString(),txt_email.text.toString(), txt_password.text.toString(), arrayCountries.filter { it.second == spinner_country.selectedItem.toString() }[0].first, checkbox_privacy.isChecked, checkbox_marketing.isChecked);
            // Views may only be changed on the main thread. response.first is the success flag,
            // and response.second is the body on success or the message shown on error.
            runOnUiThread {
                progress_bar.visibility = View.GONE


                if (response.first) onRegisterSuccessful(response.second) else onRegisterError(response.second)
            }
        }
    }

    private fun facebookRegister(token : String) {

        progress_bar.visibility = View.VISIBLE

        GlobalScope.launch{
            var api = ApiRequestHelper(this@RegisterActivity)
            var response = api.facebookRegister(token);
            runOnUiThread {
                progress_bar.visibility = View.GONE


                if (response.first) onRegisterSuccessful(response.second) else onRegisterError(response.second)
            }
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK removes the login and register screens from the back stack, so Back
     * from MainActivity leaves the app.
     */
    fun onRegisterSuccessful(response: String)
    {
        saveInfo(response)
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent)
        finish()
    }

    fun onRegisterError(err: String)
    {
        // The Facebook session is logged out on every failure, including email registration.
        LoginManager.getInstance().logOut()
        Toast.makeText(this, err, Toast.LENGTH_SHORT).show()
    }


    /**
     * If the JSON cannot be parsed, the exception is only printed and onRegisterSuccessful still
     * opens MainActivity. On the Facebook path, the password stored is whatever the password field
     * holds, which may be empty.
     */
    private fun saveInfo(result:String) {
        try {

            val data:JSONObject = JSONObject(result)
            var helper = PreferenceHelper(this);
            helper.putAll(data,txt_password.text.toString())
        }
        catch (e:JSONException) {
            e.printStackTrace();
        }

    }





}
