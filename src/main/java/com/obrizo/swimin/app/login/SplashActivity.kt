/*
 * Entry screen that sends a user with a stored id straight to MainActivity, passing on any "tipo"
 * and "id_elemento" extras from its own launch intent. Otherwise it offers buttons that lead to
 * LoginActivity or RegisterActivity.
 */
package com.obrizo.swimin.app.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.obrizo.swimin.R
import com.obrizo.swimin.app.MainActivity
import com.obrizo.swimin.helpers.PreferenceHelper

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        window.statusBarColor = ContextCompat.getColor(this,  R.color.colorPrimaryDark)


        // Se l'utente ha già eseguito l'accesso,lo reindirizza immediatamente alla schermata principale
        val preferenceHelper = PreferenceHelper(this)
        val id = preferenceHelper.getId()
        // A value of -1 means no id is stored, and any other value counts as a signed-in user.
        if (id != -1L){
            val intent: Intent = Intent(this, MainActivity::class.java)
            // The two extras are passed on only when both are present; if either is missing, an
            // empty bundle is used, so MainActivity receives no extras.
            val bundle = if ((this.intent.hasExtra("tipo")) && (this.intent.hasExtra("id_elemento"))){
                bundleOf("tipo" to this.intent.getStringExtra("tipo"),
                            "id_elemento" to this.intent.getStringExtra("id_elemento"))
            } else {
                bundleOf()
            }
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }


        findViewById<AppCompatButton>(R.id.button_login).setOnClickListener {
            val intent: Intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            // Finishing removes the splash from the back stack, so pressing Back on the login
            // screen does not return here.
            finish()
        }

        findViewById<AppCompatButton>(R.id.button_register).setOnClickListener {
            val intent: Intent = Intent(this, RegisterActivity::class.java)
            // Unlike login, registration leaves the splash in place, so pressing Back on
            // RegisterActivity returns to this screen.
            startActivity(intent)
        }

    }
}
