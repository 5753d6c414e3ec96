// Stands in for the kotlinx.android.synthetic accessors the Android Gradle plugin generated for activity_register.xml.
package kotlinx.android.synthetic.main.activity_register

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.login.widget.LoginButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.obrizo.swimin.R

/**
 * The declared type of each accessor must match the widget class in the layout. The getter casts
 * the found view to that type, so a different class fails with a ClassCastException. Every read
 * repeats the lookup.
 */
val Activity.facebook_register_button: LoginButton get() = findViewById(R.id.facebook_register_button)
val Activity.text_goToLoginLink: AppCompatTextView get() = findViewById(R.id.text_goToLoginLink)
/**
 * The country picker is an AppCompatSpinner, so its value is read from the selected item rather
 * than from typed text.
 */
val Activity.spinner_country: AppCompatSpinner get() = findViewById(R.id.spinner_country)
val Activity.button_sendRegister: AppCompatButton get() = findViewById(R.id.button_sendRegister)
val Activity.lbl_privacy_clickable: AppCompatTextView get() = findViewById(R.id.lbl_privacy_clickable)
val Activity.txt_firstname: TextInputEditText get() = findViewById(R.id.txt_firstname)
val Activity.txt_lastname: TextInputEditText get() = findViewById(R.id.txt_lastname)
/**
 * These two repeat the login screen's names and ids. A file importing both packages must pick one
 * by import, or the names clash.
 */
val Activity.txt_email: TextInputEditText get() = findViewById(R.id.txt_email)
val Activity.txt_password: TextInputEditText get() = findViewById(R.id.txt_password)
val Activity.txt_password_confirm: TextInputEditText get() = findViewById(R.id.txt_password_confirm)
val Activity.checkbox_privacy: MaterialCheckBox get() = findViewById(R.id.checkbox_privacy)
val Activity.checkbox_marketing: MaterialCheckBox get() = findViewById(R.id.checkbox_marketing)
/**
 * This is the framework ProgressBar, unlike the AppCompat and Material widgets above.
 */
val Activity.progress_bar: ProgressBar get() = findViewById(R.id.progress_bar)
