/*
 * Hosts the app's navigation graph and ties the toolbar, side drawer and bottom bar to one
 * NavController, then registers this device for push messages and opens the screen named by a
 * notification's launch extras. onCreate does all the wiring once. It sets appBarConfiguration,
 * which onSupportNavigateUp reads later. The drawer and bottom-bar listeners installed in
 * setupCustomNavigation take over from the ones the Navigation helpers install. A destination
 * listener then keeps the toolbar icon and the visibility of both bars in step with the current
 * screen.
 */
package com.obrizo.swimin.app

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.obrizo.swimin.R
import com.obrizo.swimin.app.login.SplashActivity
import com.obrizo.swimin.helpers.ApiRequestHelper
import com.obrizo.swimin.helpers.PreferenceHelper
import com.obrizo.swimin.storage.model.domain.News
import com.facebook.login.LoginManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate and read by onSupportNavigateUp, so up navigation relies on onCreate
     * having run first.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val pref = PreferenceHelper(this)
        pref.getLang()
        val navController = findNavController(R.id.nav_host_fragment)
        // On these destinations the toolbar offers the drawer instead of an up arrow. The list
        // also holds drawer entries that never navigate (logout, update, version).
        val topLevelDestinations = setOf(
            R.id.nav_home, R.id.nav_news,
            R.id.nav_trainings, R.id.nav_social, R.id.nav_tools,
            R.id.nav_how, R.id.nav_coach, R.id.nav_exercises, R.id.nav_glossary,
            R.id.nav_account, R.id.nav_logout, R.id.nav_update, R.id.nav_privacy, R.id.nav_version
        )
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        // When navigateUp has nowhere to go, the fallback returns false, so onSupportNavigateUp
        // hands over to the superclass.
        appBarConfiguration = AppBarConfiguration.Builder(topLevelDestinations)
            .setDrawerLayout(drawerLayout).setFallbackOnNavigateUpListener { false }.build()
        // This call installs its own icon handling. The hamburger set next is put back on every
        // destination change by the listener added later in setupCustomNavigation.
        setupActionBarWithNavController(navController, appBarConfiguration)
        findViewById<Toolbar>(R.id.toolbar).navigationIcon = getDrawable(R.drawable.ic_toolbar_hamburger)
        findViewById<Toolbar>(R.id.toolbar).overflowIcon = getDrawable(R.drawable.ic_toolbar_profile)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        setupCustomNavigation(findViewById(R.id.nav_view), findViewById(R.id.bottom_nav_view), navController, findViewById(R.id.toolbar), findViewById(R.id.drawer_layout))
        // Token registration finishes asynchronously, while the notification extras are handled
        // right away in pushNotifications.
        setupFirebaseNotifications()
        pushNotifications(navController)
    }

    override fun onResume() {
        super.onResume()
        val pref = PreferenceHelper(this)
        pref.getLang()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater : MenuInflater = menuInflater
        // Taps on these menu items reach onOptionsItemSelected, which navigates when an item id
        // matches a destination id.
        inflater.inflate(R.menu.main_topright_menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The !! throws if the layout has no fragment with this id. The result of
        // onNavDestinationSelected is ignored and the superclass result is returned.
        val navController = NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!)
        NavigationUI.onNavDestinationSelected(item, navController)
        return super.onOptionsItemSelected(item)
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // At a top-level destination navigateUp opens the drawer; elsewhere it pops the back
        // stack, and only when it does neither does the superclass get the event.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // With the drawer open, back only closes it; otherwise it pops the current screen.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawers() else super.onBackPressed()
    }

    private fun setupFirebaseNotifications() {
        // The callback runs once the token request completes. On failure it only logs, so no token
        // is stored or sent.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FirebaseService", "getInstanceId failed", task.exception)
                return@addOnCompleteListener
            }
            // GlobalScope keeps the network call off the main thread, but the coroutine is not
            // cancelled when this activity is destroyed.
            GlobalScope.launch {
                // A null result stores and sends an empty token.
                val token = task.result?.token ?: ""
                PreferenceHelper(this@MainActivity).putStringPref("firebaseToken", token)
                val user = PreferenceHelper(this@MainActivity).getUser()
                // A user with null targets is registered with an empty target list. The returned
                // pair's first value tells whether the call succeeded.
                val data = ApiRequestHelper(this@MainActivity).registerToken(user.id.toString(), token, user.level.toString(), user.targets?.map { it.toString() } ?: emptyList())
                if (data.first) {
                    // The response body is parsed as JSON and stored, with null as the second
                    // argument.
                    PreferenceHelper(this@MainActivity).putAll(JSONObject(data.second), null)
                }
                Log.d("FirebaseService", token)
            }
        }
    }

    private fun setupCustomNavigation(navView: NavigationView, bottomNavView: BottomNavigationView, navController: NavController, toolbar: Toolbar, drawerLayout: DrawerLayout) {
        navView.setupWithNavController(navController)
        // Appends a fixed version number to the menu title, for example a title "Version" becomes
        // "Version 1.1". Both spans then cover the whole string, from 0 to its length.
        val ver = navView.menu.findItem(R.id.nav_version).title.toString() + " 1.1"
        val spanVer = SpannableString(ver)
        spanVer.setSpan(RelativeSizeSpan(0.5f), 0, spanVer.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanVer.setSpan(TypefaceSpan("roboto"), 0, spanVer.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        navView.menu.findItem(R.id.nav_version).title = spanVer
        // This listener replaces the one setupWithNavController installed, so every drawer tap
        // comes here first. Items not handled below fall back to plain destination navigation.
        navView.setNavigationItemSelectedListener {
            var handled = false
            when (it.itemId) {
                R.id.nav_logout -> {
                    // Nothing is cleared until the positive button is pressed; the negative button
                    // just dismisses the dialog.
                    MaterialAlertDialogBuilder(this, R.style.AppTheme_AlertDialog)
                        .setTitle(getString(R.string.alert_title_warning))
                        .setMessage(getString(R.string.logout_message))
                        .setPositiveButton(getString(R.string.logout_positive)) { _, _ ->
                            PreferenceHelper(this).clearAllPrefs()
                            LoginManager.getInstance().logOut()
                            val intent = Intent(this, SplashActivity::class.java)
                            startActivity(intent)
                            finish()
                        }
                        .setNegativeButton(getString(R.string.logout_negative), null)
                        .show()
                    handled = true
                }
                R.id.nav_update -> {
                    GlobalScope.launch {
                        // The user is read before the refresh so its password can be passed into
                        // putAll along with the refreshed data.
                        val user = PreferenceHelper(this@MainActivity).getUser()
                        val data = ApiRequestHelper(this@MainActivity).refreshData()
                        if (data.first) {
                            try {
                                PreferenceHelper(this@MainActivity).putAll(JSONObject(data.second), user.password)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            // Toasts and navigation must run on the main thread, not on the
                            // coroutine's background thread.
                            this@MainActivity.runOnUiThread {
                                Toast.makeText(this@MainActivity, getString(R.string.update_successful), Toast.LENGTH_SHORT).show()
                                val id = navController.currentDestination?.id
                                // Navigating to the current destination id opens that screen again
                                // so it shows the refreshed data. With no current destination it
                                // goes home.
                                navController.navigate(id ?: R.id.nav_home)
                            }
                        } else {
                            this@MainActivity.runOnUiThread {
                                Toast.makeText(this@MainActivity, getString(R.string.update_error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    handled = true
                }
                R.id.nav_version -> {
                    // The version entry is only a label: nothing navigates, but the drawer still
                    // closes below.
                    handled = true
                }
            }
            if (!handled) {
                handled = NavigationUI.onNavDestinationSelected(it, navController)
            }
            // Runs for every item, including logout, so the confirmation dialog appears over a
            // closed drawer.
            drawerLayout.closeDrawers()
            return@setNavigationItemSelectedListener handled
        }
        bottomNavView.setupWithNavController(navController)
        // Replaces the bottom bar's default handling: each tap navigates to the destination whose
        // id equals the item id, with no options, and returning true marks the item selected.
        bottomNavView.setOnNavigationItemSelectedListener {
            navController.navigate(it.itemId)
            true
        }
        // Runs on every destination change. Toolbar and bottom bar come back only on non-detail
        // screens, so going from tools detail straight to news detail leaves the bottom bar
        // hidden.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            toolbar.navigationIcon = getDrawable(R.drawable.ic_toolbar_hamburger)
            if (destination.id == R.id.nav_news_detail || destination.id == R.id.nav_tools_detail || destination.id == R.id.nav_trainings_detail) {
                toolbar.visibility = View.GONE
                if (destination.id == R.id.nav_tools_detail) {
                    bottomNavView.visibility = View.GONE
                }
            } else {
                bottomNavView.visibility = View.VISIBLE
                toolbar.visibility = View.VISIBLE
            }
        }
    }

    // Opens the detail screen referenced by the notification extras; touches are blocked until navigation
    private fun pushNotifications(navController: NavController) {
        // Both extras must be present; otherwise the activity opens on its start destination and
        // touches are never blocked.
        if (intent.hasExtra("tipo") && intent.hasExtra("id_elemento")) {
            // Blocks touches so the user cannot navigate before the detail screen is opened.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            // Only "news" needs a network lookup; "training" and every other value open the
            // trainings detail screen with the element id.
            when (intent.getStringExtra("tipo")) {
                "news" -> {
                    val response = GlobalScope.async { ApiRequestHelper(this@MainActivity).listNews() }
                    // onCreate returns at once; the rest runs on the main thread when listNews
                    // returns, while the window stays untouchable.
                    lifecycleScope.launch {
                        val listNews = response.await()
                        // When no item matches id_elemento, the detail screen is not opened.
                        var news: News? = null
                        for (n in listNews) {
                            // Matching is by string equality between the item id and the
                            // id_elemento extra.
                            if (n.id == intent.getStringExtra("id_elemento")) {
                                news = n
                                break
                            }
                        }
                        // The bundle is built even without a match, but it is used only when news
                        // is non-null.
                        val result = bundleOf(
                            "categoria" to news?.nome_categoria,
                            "data" to news?.data,
                            "titolo" to news?.titolo,
                            "testo" to news?.testo,
                            "immagine" to news?.immagine
                        )
                        // Touches are restored whether or not a matching item was found.
                        window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        )
                        if (news != null) navController.navigate(R.id.nav_news_detail, result)
                    }
                }
                "training" -> {
                    val result = bundleOf(
                        "id" to intent.getStringExtra("id_elemento")?.toLong()
                    )
                    window.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                    navController.navigate(R.id.nav_trainings_detail, result)
                }
                else -> {
                    val result = bundleOf(
                        "id" to intent.getStringExtra("id_elemento")?.toLong()
                    )
                    window.clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                    navController.navigate(R.id.nav_trainings_detail, result)
                }
            }
        }
    }

}
