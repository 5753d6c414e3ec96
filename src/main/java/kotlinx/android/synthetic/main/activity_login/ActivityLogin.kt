// Stands in for the kotlinx.android.synthetic accessors the Android Gradle plugin generated for activity_login.xml.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import com.facebook.login.widget.LoginButton
import com.google.android.material.textfield.TextInputEditText
import com.obrizo.swimin.R

/**
 * Each accessor searches the activity's view tree by id on every read; nothing is cached.
 */
val Activity.facebook_login_button: LoginButton get() = findViewById(R.id.facebook_login_button)
/**
 * txt_email and txt_password share their names and ids with the register screen's accessors. Which
 * pair a caller gets depends on the package it imports.
 */
val Activity.txt_email: TextInputEditText get() = findViewById(R.id.txt_email)
val Activity.txt_password: TextInputEditText get() = findViewById(R.id.txt_password)
val Activity.button_goToRegisterLink: AppCompatButton get() = findViewById(R.id.button_goToRegisterLink)
val Activity.button_sendLogin: AppCompatButton get() = findViewById(R.id.button_sendLogin)
val Activity.button_forgotPassword: AppCompatButton get() = findViewById(R.id.button_forgotPassword)
