/*
 * Keeps the signed-in user's profile and settings in one private SharedPreferences file, and
 * offers typed get and put helpers that work on any key. A server JSON object is written in one
 * batch by putAll, and getUser reads the stored fields back into a User. doUserBackup copies each
 * profile field to a matching "_old" key, and doUserRestoreBackup copies them back, so a backup
 * has to come before a restore. When the context is null there is no preferences object, so every
 * write does nothing and every read returns its default.
 */
package com.obrizo.swimin.helpers

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.obrizo.swimin.storage.model.domain.User
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class PreferenceHelper(val context: Context?) {
    /**
     * Key names shared by putAll, getUser and the backup pair, so a key renamed here also moves
     * which stored entry each of them reads and writes.
     */
    private val ID: String = "id"
    private val EMAIL: String = "email"
    private val PASSWORD: String = "password"
    private val FIRST_NAME: String = "firstName"
    private val LAST_NAME: String = "lastName"
    private val BIRTH_DATE: String = "birthDate"
    private val ADDRESS: String = "address"
    private val CITY: String = "city"
    private val COUNTRY: String = "country"
    private val TELEPHONE: String = "telephone"
    private val LEVEL: String = "level"
    private val TARGETS: String = "targets"
    private val AVATAR: String = "avatar"
    private val BIO: String = "bio"
    private val AVATARBASE64: String = "avatarBase64"
    private val ISCOACH: String = "isCoach"
    private val PRIVACY: String = "privacy"
    private val ADVERTISING: String = "advertising"
    private val NEWSLETTER: String = "newsletter"
    private val ACTIVE: String = "active"
    private val PROFILE: String = "profile"
    private val LANG: String = "lang"
    private val PUSHNEWS: String = "push_news"
    private val PUSHTRAININGS: String = "push_trainings"

    /**
     * Null only when context is null, and the safe calls below then turn every method into a no-op
     * or a default value.
     */
    private val appPrefs: SharedPreferences? = context?.getSharedPreferences("shared", Context.MODE_PRIVATE)

    /**
     * Each put helper opens its own editor and applies it at once, so back-to-back calls are
     * written one by one, not as a batch.
     */
    fun putStringPref(prefName: String, pref: String) {
        appPrefs?.edit()?.putString(prefName, pref)?.apply()
    }

    fun putLongPref(prefName: String, pref: Long) {
        appPrefs?.edit()?.putLong(prefName, pref)?.apply()
    }

    fun putBoolPref(prefName: String, pref: Boolean) {
        appPrefs?.edit()?.putBoolean(prefName, pref)?.apply()
    }

    fun putStringSetPref(prefName: String, pref: Array<String>) {
        appPrefs?.edit()?.putStringSet(prefName, pref.toSet())?.apply()
    }

    /**
     * Missing keys give an empty string here, and the other getters give 0, false or an empty set,
     * so a stored default can't be told apart from an absent key.
     */
    fun getStringPref(prefName: String): String {
        return appPrefs?.getString(prefName,"") ?: ""
    }

    fun getLongPref(prefName: String): Long {
        return appPrefs?.getLong(prefName, 0L) ?: 0L
    }

    fun getBoolPref(prefName: String): Boolean {
        return appPrefs?.getBoolean(prefName, false) ?: false
    }

    /**
     * The stored set has no order, so items written by putStringSetPref from an array may come
     * back in any sequence, with duplicates already merged.
     */
    fun getStringSetPref(prefName: String): Set<String> {
        return appPrefs?.getStringSet(prefName, emptySet()) ?: emptySet()
    }

    fun getSharedPrefs(): SharedPreferences? {
        return appPrefs
    }

    /**
     * Uses -1 for a missing id, unlike getUser, which uses 0 for the same key.
     */
    fun getId(): Long{
        return appPrefs?.getLong(ID, -1L) ?: -1L
    }

    /**
     * Clears the whole "shared" file, so the "_old" backup keys and the cached language are
     * removed as well.
     */
    fun clearAllPrefs(){
        appPrefs?.edit()?.clear()?.apply()
    }

    /**
     * Takes the language of the first configured locale on API 24 and later, or the older single
     * locale below that, and lowercases it. It falls back to "it" when any step is null, caches
     * the result under LANG, and reads it back. apply() updates the in-memory map at once, so the
     * read returns the value just written, and it is null only when appPrefs is null.
     */
    fun getLang(): String? {
        val lang: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context?.resources?.configuration?.locales?.get(0)?.language?.lowercase(Locale.getDefault())
        } else {
            @Suppress("DEPRECATION")
            context?.resources?.configuration?.locale?.language?.lowercase(Locale.getDefault())
        } ?: "it"
        putStringPref(LANG, lang)
        return appPrefs?.getString(LANG, "it")
    }

    /**
     * Writes only the keys present in jsonObject, so absent fields keep their earlier stored
     * values, and everything is committed by the single apply at the end. A value of the wrong
     * type makes getLong or getBoolean throw JSONException before that apply runs, so none of the
     * batch is saved. The password is not part of the JSON and is stored only when given.
     */
    fun putAll(jsonObject: JSONObject, password: String? = null){
        val editor = appPrefs?.edit()
        if(jsonObject.has(ID)){
            editor?.putLong(ID, jsonObject.getLong(ID))
        }
        if(jsonObject.has(EMAIL)){
            editor?.putString(EMAIL, jsonObject.getString(EMAIL))
        }
        if(password != null){
            editor?.putString(PASSWORD, password)
        }
        if(jsonObject.has(FIRST_NAME)){
            editor?.putString(FIRST_NAME, jsonObject.getString(FIRST_NAME))
        }
        if(jsonObject.has(LAST_NAME)){
            editor?.putString(LAST_NAME, jsonObject.getString(LAST_NAME))
        }
        if(jsonObject.has(BIRTH_DATE)){
            editor?.putString(BIRTH_DATE, jsonObject.getString(BIRTH_DATE))
        }
        if(jsonObject.has(ADDRESS)){
            editor?.putString(ADDRESS, jsonObject.getString(ADDRESS))
        }
        if(jsonObject.has(CITY)){
            editor?.putString(CITY, jsonObject.getString(CITY))
        }
        if(jsonObject.has(COUNTRY)){
            editor?.putString(COUNTRY, jsonObject.getString(COUNTRY))
        }
        if(jsonObject.has(TELEPHONE)){
            editor?.putString(TELEPHONE, jsonObject.getString(TELEPHONE))
        }
        if(jsonObject.has(LEVEL)){
            editor?.putLong(LEVEL, jsonObject.getLong(LEVEL))
        }
        // A missing targets array becomes an empty JSONArray, so the loop below runs zero times
        // and nothing is written for TARGETS.
        val jsonArray = if (jsonObject.has(TARGETS)){
            jsonObject.getJSONArray(TARGETS)
        }
        else{
            JSONArray()
        }
        val targets: Array<String> = Array<String>(jsonArray.length()){""}
        // Each target must be numeric, because getLong throws otherwise. The ids are saved as
        // decimal strings in a set: for example [3, 7, 3] becomes {"3", "7"}, which drops the
        // duplicate and the order.
        for (i in 0 until jsonArray.length()){
            targets[i] = jsonArray.getLong(i).toString()
        }
        if(jsonObject.has(TARGETS)){
            editor?.putStringSet(TARGETS, targets.toSet())
        }
        if(jsonObject.has(BIO)){
            editor?.putString(BIO, jsonObject.getString(BIO))
        }
        if(jsonObject.has(AVATAR)){
            editor?.putString(AVATAR, jsonObject.getString(AVATAR))
        }
        if(jsonObject.has(AVATARBASE64)){
            editor?.putString(AVATARBASE64, jsonObject.getString(AVATARBASE64))
        }
        if(jsonObject.has(ISCOACH)){
            editor?.putBoolean(ISCOACH, jsonObject.getBoolean(ISCOACH))
        }
        if(jsonObject.has(PRIVACY)){
            editor?.putBoolean(PRIVACY, jsonObject.getBoolean(PRIVACY))
        }
        if(jsonObject.has(ADVERTISING)){
            editor?.putBoolean(ADVERTISING, jsonObject.getBoolean(ADVERTISING))
        }
        if(jsonObject.has(NEWSLETTER)){
            editor?.putBoolean(NEWSLETTER, jsonObject.getBoolean(NEWSLETTER))
        }
        if(jsonObject.has(ACTIVE)){
            editor?.putBoolean(ACTIVE, jsonObject.getBoolean(ACTIVE))
        }
        if(jsonObject.has(PROFILE)){
            editor?.putLong(PROFILE, jsonObject.getLong(PROFILE))
        }
        if(jsonObject.has(PUSHNEWS)){
            editor?.putBoolean(PUSHNEWS, jsonObject.getBoolean(PUSHNEWS))
        }
        if(jsonObject.has(PUSHTRAININGS)){
            editor?.putBoolean(PUSHTRAININGS, jsonObject.getBoolean(PUSHTRAININGS))
        }
        editor?.apply()
    }

    /**
     * Joins first and last name with one space and does not trim, so a stored first name "A" with
     * no last name gives "A ".
     */
    fun getFullName(): String {
        return appPrefs?.getString(FIRST_NAME, "") + " " + appPrefs?.getString(LAST_NAME, "")
    }

    /**
     * Builds a User from stored values, using 0 for a missing id or level and "", false or an
     * empty list for the rest. When appPrefs is null every argument is null.
     */
    fun getUser(): User{
        val id = appPrefs?.getLong(ID, 0L)
        val firstName: String? = appPrefs?.getString(FIRST_NAME, "")
        val lastName: String? = appPrefs?.getString(LAST_NAME, "")
        val email: String? = appPrefs?.getString(EMAIL, "")
        val password: String? = appPrefs?.getString(PASSWORD, "")
        val country: String? = appPrefs?.getString(COUNTRY, "")
        val birthDate: String? = appPrefs?.getString(BIRTH_DATE, "")
        val address: String? = appPrefs?.getString(ADDRESS, "")
        val city: String? = appPrefs?.getString(CITY, "")
        val telephone: String? = appPrefs?.getString(TELEPHONE, "")
        // Turns each stored target string back into a Long, so any non-numeric string in the set
        // throws NumberFormatException here.
        val targets = appPrefs?.getStringSet(TARGETS, emptySet())?.map {   it.toLong() }
        val bio: String? = appPrefs?.getString(BIO, "")
        val level = appPrefs?.getLong(LEVEL, 0L)
        val avatarBase64: String? = appPrefs?.getString(AVATARBASE64, "")
        val isCoach: Boolean? = appPrefs?.getBoolean(ISCOACH, false)
        val privacy: Boolean? = appPrefs?.getBoolean(PRIVACY, false)
        val advertising: Boolean? = appPrefs?.getBoolean(ADVERTISING, false)

        return User(id, firstName, lastName, email, password, country, birthDate, address, city, telephone, targets, bio, level, avatarBase64, isCoach, privacy, advertising)
    }

    /**
     * Copies each profile field to the same key plus "_old", for example "email" to "email_old".
     * Each copy uses its own editor, and a missing field is saved as its default ("", 0, false or
     * an empty set).
     */
    fun doUserBackup(){
        appPrefs?.edit()?.putLong("${ID}_old", appPrefs?.getLong(ID, 0L) ?: 0L)?.apply()
        appPrefs?.edit()?.putString("${EMAIL}_old", appPrefs?.getString(EMAIL, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${PASSWORD}_old", appPrefs?.getString(PASSWORD, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${FIRST_NAME}_old", appPrefs?.getString(FIRST_NAME, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${LAST_NAME}_old", appPrefs?.getString(LAST_NAME, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${BIRTH_DATE}_old", appPrefs?.getString(BIRTH_DATE, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${ADDRESS}_old", appPrefs?.getString(ADDRESS, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${CITY}_old", appPrefs?.getString(CITY, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${COUNTRY}_old", appPrefs?.getString(COUNTRY, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${TELEPHONE}_old", appPrefs?.getString(TELEPHONE, "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${AVATARBASE64}_old", appPrefs?.getString(AVATARBASE64, "") ?: "")?.apply()
        // Passes the live set object to putStringSet, and it is not null here because the default
        // is an empty set.
        appPrefs?.edit()?.putStringSet("${TARGETS}_old", appPrefs?.getStringSet(TARGETS, emptySet()))?.apply()
        appPrefs?.edit()?.putString("${BIO}_old", appPrefs?.getString(BIO, "") ?: "")?.apply()
        appPrefs?.edit()?.putLong("${LEVEL}_old", appPrefs?.getLong(LEVEL, 0L) ?: 0L)?.apply()
        appPrefs?.edit()?.putBoolean("${ISCOACH}_old", appPrefs?.getBoolean(ISCOACH, false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${PRIVACY}_old", appPrefs?.getBoolean(PRIVACY, false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${ADVERTISING}_old", appPrefs?.getBoolean(ADVERTISING, false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${PUSHNEWS}_old", appPrefs?.getBoolean(PUSHNEWS, false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${PUSHTRAININGS}_old", appPrefs?.getBoolean(PUSHTRAININGS, false) ?: false)?.apply()
    }

    /**
     * Reverses doUserBackup field by field. If no backup was made, the live values are overwritten
     * with defaults such as id 0 and empty strings, not left as they were.
     */
    fun doUserRestoreBackup(){
        appPrefs?.edit()?.putLong("${ID}", appPrefs?.getLong("${ID}_old", 0L) ?: 0L)?.apply()
        appPrefs?.edit()?.putString("${EMAIL}", appPrefs?.getString("${EMAIL}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${PASSWORD}", appPrefs?.getString("${PASSWORD}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${FIRST_NAME}", appPrefs?.getString("${FIRST_NAME}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${LAST_NAME}", appPrefs?.getString("${LAST_NAME}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${BIRTH_DATE}", appPrefs?.getString("${BIRTH_DATE}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${ADDRESS}", appPrefs?.getString("${ADDRESS}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${CITY}", appPrefs?.getString("${CITY}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${COUNTRY}", appPrefs?.getString("${COUNTRY}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${TELEPHONE}", appPrefs?.getString("${TELEPHONE}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putString("${AVATARBASE64}", appPrefs?.getString("${AVATARBASE64}_old", "") ?: "")?.apply()
        // Restores the targets set from its backup key, or writes an empty set if no backup
        // exists.
        appPrefs?.edit()?.putStringSet("${TARGETS}", appPrefs?.getStringSet("${TARGETS}_old", emptySet()))?.apply()
        appPrefs?.edit()?.putString("${BIO}", appPrefs?.getString("${BIO}_old", "") ?: "")?.apply()
        appPrefs?.edit()?.putLong("${LEVEL}", appPrefs?.getLong("${LEVEL}_old", 0L) ?: 0L)?.apply()
        appPrefs?.edit()?.putBoolean("${ISCOACH}", appPrefs?.getBoolean("${ISCOACH}_old", false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${PRIVACY}", appPrefs?.getBoolean("${PRIVACY}_old", false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${ADVERTISING}", appPrefs?.getBoolean("${ADVERTISING}_old", false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${PUSHNEWS}", appPrefs?.getBoolean("${PUSHNEWS}_old", false) ?: false)?.apply()
        appPrefs?.edit()?.putBoolean("${PUSHTRAININGS}", appPrefs?.getBoolean("${PUSHTRAININGS}_old", false) ?: false)?.apply()
    }
}
