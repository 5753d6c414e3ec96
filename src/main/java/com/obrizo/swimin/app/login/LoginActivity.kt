/*
 * Sign-in screen offering email-and-password login, Facebook login, a password-reset request and a
 * jump to registration. Both login paths show the progress bar, make the window ignore touches,
 * run the request through ApiRequestHelper in a GlobalScope coroutine, then switch back to the UI
 * thread to undo that and branch on the returned pair's boolean. On success the response JSON and
 * the typed password go to PreferenceHelper before MainActivity replaces the task. Facebook
 * results reach the registered callback only because onActivityResult forwards them to
 * callbackManager, which onCreate must create before registerCallback uses it.
 */
package com.obrizo.swimin.app.login

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class LoginActivity : AppCompatActivity() {

    /**
     * Created in onCreate and shared by the Facebook button registration and onActivityResult.
     */
    private lateinit var callbackManager: CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)

        callbackManager = CallbackManager.Factory.create()

        // Starts hidden; login() and facebookLogin() show it while a request runs and hide it when
        // the response arrives.
        findViewById<ProgressBar>(R.id.progress_bar).visibility = GONE

        // Set by whoever starts this screen after registration; with the extra absent the default
        // false means no toast.
        if (intent.getBooleanExtra("register", false)) {
            Toast.makeText(this, R.string.register_success, Toast.LENGTH_LONG).show()
        }

        // Asks Facebook for the email permission in addition to the defaults.
        facebook_login_button.setPermissions("email")
        facebook_login_button.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    try {
                        // The Facebook access token string is handed to the backend, which
                        // performs the actual sign-in.
                        facebookLogin(loginResult.accessToken.token.toString())
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onCancel() {
                    Log.d("FACEBOOK", "CANCEL")
                }

                override fun onError(error: FacebookException) {
                    Log.d("FACEBOOK", error.localizedMessage ?: error.toString())
                }
            })

        if ("prod" == "stage") {
            txt_email.setText("")
            txt_password.setText("")
        }

        button_goToRegisterLink.setOnClickListener {
            val intentRegisterActivity = Intent(this, RegisterActivity::class.java)
            startActivity(intentRegisterActivity)
            // Finishing here means Back from the register screen does not return to this one.
            finish()
        }
        button_sendLogin.setOnClickListener {
            // Only exceptions thrown while login() sets up the request land in these catches; the
            // network call itself runs in a launched coroutine outside this try.
            try {
                login()
            }catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        button_forgotPassword.setOnClickListener {
            val dialog = MaterialDialog(this)
            dialog.message(R.string.forgot_password_message)
            dialog.input(
                hintRes = R.string.login_email_hint,
                inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            ) { _, input ->
                GlobalScope.launch {
                    val api = ApiRequestHelper(this@LoginActivity)
                    // The entered text is sent unchanged; only the pair's boolean is read, so the
                    // second value does not affect which toast appears.
                    val response = api.requestPasswordReset(input.toString())

                    if (response.first) {
                        runOnUiThread {
                            Toast.makeText(
                                this@LoginActivity,
                                getString(R.string.password_reset_sent),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                this@LoginActivity,
                                getString(R.string.password_reset_error),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }

            // These settings are applied before show(), so they are in place when the dialog
            // appears.
            dialog.title(R.string.forgot_password_title)
            dialog.positiveButton(R.string.alert_ok)
            dialog.negativeButton(R.string.alert_ko)
            dialog.show()
        }

        // Pressing Done on the keyboard submits like the login button; any other action returns
        // false so the system handles it normally.
        txt_password.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    login()
                    handled = true
                }
            }

            handled
        }

    }

    /**
     * Responds to result from facebook SDK confirming connection
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding the Facebook SDK never delivers onSuccess, onCancel or onError
        // to the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Logins user with credentials provided
     */
    private fun login() {
        val progress_bar = findViewById<ProgressBar>(R.id.progress_bar)
        progress_bar.visibility = VISIBLE
        // Blocks all taps on the window so the user cannot submit again or edit fields while the
        // request is in flight; the flag is cleared only in the runOnUiThread block below.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        GlobalScope.launch {
            val api = ApiRequestHelper(this@LoginActivity)
            val response = api.login(
                txt_email.text.toString(),
                txt_password.text.toString(),
                true
            )

            // The coroutine runs off the main thread, so view and window changes and navigation
            // are posted back to the UI thread.
            runOnUiThread {
                progress_bar.visibility = GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                if (response.first) {
                    // response.second carries the server body on success and is passed to
                    // onLoginError on failure, where a fixed message is shown instead.
                    onLoginSuccessful(response.second)
                } else {
                    onLoginError(response.second)
                }
            }
        }
    }

    /**
     * Logins user with credentials provided from facebook
     */
    private fun facebookLogin(token: String) {
        val progress_bar = findViewById<ProgressBar>(R.id.progress_bar)
        progress_bar.visibility = VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )

        GlobalScope.launch {
            val api = ApiRequestHelper(this@LoginActivity)
            val response = api.facebookLogin(
                token
            )

            runOnUiThread {
                progress_bar.visibility = GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                if (response.first) {
                    onLoginSuccessful(response.second)
                } else {
                    onLoginError(response.second)
                }
            }
        }
    }

    /**
     * On login successful save information and login
     */
    fun onLoginSuccessful(response: String) {
        saveInfo(response)

        val intentHome = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity leaves the
        // app rather than returning to login.
        intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intentHome)
        finish()
    }

    /**
     * On error log out and show an error dialog
     */
    fun onLoginError(err: String) {
        // Runs on both login paths, dropping any Facebook session so the next Facebook attempt
        // starts from a logged-out state.
        LoginManager.getInstance().logOut()
        // The user may have left this screen while the request ran: no dialog then.
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this, R.style.AppTheme_AlertDialog)
            .setTitle(R.string.alert_title_warning)
            .setMessage(getString(R.string.login_error))
            .setPositiveButton(R.string.alert_ok, null)
            .show()
    }

    /**
     * Save user information
     */
    private fun saveInfo(response: String) {
        try {
            // A body that is not a JSON object throws here; it is caught, nothing is stored, and
            // onLoginSuccessful still opens MainActivity.
            val jsonObject = JSONObject(response)
            PreferenceHelper(this).apply {
                // Stores whatever is in the password field, which on the Facebook path is whatever
                // the user typed, possibly empty.
                putAll(jsonObject, txt_password.text.toString())
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }
}
