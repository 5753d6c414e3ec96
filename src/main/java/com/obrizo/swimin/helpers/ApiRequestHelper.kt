/*
 * Wraps the app's blocking HTTP calls to the portal's account, catalogue and wishlist endpoints
 * and to the notification service. Each call returns a success flag with a message, a parsed
 * domain object, or a list. Login methods save the session cookie and the social token into
 * preferences. Calls that need a session read that cookie back into a Cookie header, and
 * refreshData replays whichever login was stored last. Most request methods retry themselves
 * recursively on failure, counting in fields of the instance, and once the limit is reached they
 * return an empty list, a default object or a failure pair built by failurePair.
 */
package com.obrizo.swimin.helpers

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.obrizo.swimin.R
import com.obrizo.swimin.storage.model.domain.Coach
import com.obrizo.swimin.storage.model.domain.Exercise
import com.obrizo.swimin.storage.model.domain.Level
import com.obrizo.swimin.storage.model.domain.News
import com.obrizo.swimin.storage.model.domain.Social
import com.obrizo.swimin.storage.model.domain.Target
import com.obrizo.swimin.storage.model.domain.Tool
import com.obrizo.swimin.storage.model.domain.Training
import com.obrizo.swimin.storage.model.jsonParsers.CoachParser
import com.obrizo.swimin.storage.model.jsonParsers.ExerciseParser
import com.obrizo.swimin.storage.model.jsonParsers.LevelParser
import com.obrizo.swimin.storage.model.jsonParsers.NewsParser
import com.obrizo.swimin.storage.model.jsonParsers.SocialParser
import com.obrizo.swimin.storage.model.jsonParsers.TargetParser
import com.obrizo.swimin.storage.model.jsonParsers.ToolParser
import com.obrizo.swimin.storage.model.jsonParsers.TrainingParser
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpDownload
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import kotlinx.serialization.builtins.list
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonDecodingException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.nio.charset.Charset

/**
 * The language is read once, when the instance is built, so a language changed later in
 * preferences only reaches requests made by a new instance. The context may be null; it is passed
 * as it is to every preference, file and resource access.
 */
class ApiRequestHelper(context: Context?) {
    /**
     * Set in init from the constructor argument. It is used for preferences, the files directory,
     * string resources and the FileProvider authority.
     */
    var context:Context? = null
    /**
     * Failure count used by every retrying method except registerToken. A method recurses while
     * the count stays below MAX_TRIES and sets it back to 0 when it gives up.
     */
    private var tries = 0
    /**
     * Separate counter for registerToken, so the token registration that sendUserUpdate triggers
     * counts its own attempts without changing tries.
     */
    private var triesFirebase = 0
    /**
     * With tries at 0, a first failure raises it to 1, which is below 2, so the request is
     * repeated. A second failure raises it to 2, which resets it and returns the fallback, so a
     * call makes at most two requests.
     */
    private val MAX_TRIES = 2

    /**
     * Absolute account endpoints; each caller appends the "?state=1" query itself.
     */
    private val loginURL = "https://www.portal.example/api/user/LoginApi"
    private val resetPassURL = "https://www.portal.example/api/user/RecoveryPassword"
    private val fbLoginURL = "https://www.portal.example/api/user/LoginFb"
    private val registerURL = "https://www.portal.example/api/user/RegisterAPI"
    private val fbRegisterURL = "https://www.portal.example/api/user/RegisterFb"

    /**
     * Notification service endpoints. Social and news get the language code appended as the last
     * path segment, while token registration and settings receive form posts.
     */
    private val socialURL = "https://notify.portal.example/swim/socialwall/language/"
    private val newsURL = "https://notify.portal.example/swim/news/language/"
    private val registerTokenURL = "https://notify.portal.example/swim/register/"
    private val updateNotificationsSettingsURL = "https://notify.portal.example/swim/settings/"

    /**
     * Parameter names shared by the login form fields and the registration JSON body.
     */
    private val emailField = "email"
    private val passwordField = "password"
    private val isPersistentField = "isPersistent"
    private val accessTokenField = "accessToken"

    private val firstNameField = "firstName"
    private val lastNameField = "lastName"
    private val countryField = "country"
    private val privacyField = "privacy"
    private val advertisingField = "advertising"
    /**
     * Paths relative to the portal base. The ones ending in a slash get the numeric id appended
     * directly, and the others get "/" plus the id for detail calls.
     */
    private val apiExerciseUrl = "api/exercise"
    private val apiExerciseRelatedTrainingsUrl = "api/training/exercise/"
    private val apiCoachUrl = "api/coach"
    private val apiTrainingUrl = "api/training"
    private val apiToolUrl = "api/tool"
    private val apiToolRelatedTrainingsUrl = "api/training/tool/"
    private val apiTargetUrl = "api/target"
    private val apiLevelUrl = "api/level"
    private val apiUserSwimListUrl = "api/user/wishlist"
    private val apiUserEditUrl = "api/user/EditAPI"

    /**
     * Header name for the API key and query parameter name for the language sent with catalogue
     * requests.
     */
    private val apiKeyField = "apiKey"
    private val langField = "lang"
    /**
     * Read once from preferences through the constructor argument, before init runs. It may be
     * null, a case getTraining replaces with "it".
     */
    private val lang = PreferenceHelper(context).getLang()

    init {
        this.context = context
    }

    /**
     * Sends the credentials as form fields. It stores cookies before looking at the result, so
     * cookies set by an error response are saved as well. It also clears the social token so that
     * refreshData later chooses password login. It returns (true, body) on success, or the pair
     * from failurePair after the retries.
     */
    fun login(email: String, password: String, isPersistent:Boolean): Pair<Boolean, String> {
        val url = loginURL + "?state=1"
        val (_, response, result) = Fuel.post(url, listOf(
            emailField to email,
            passwordField to password,
            isPersistentField to isPersistent
        ))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        // A response without Set-Cookie gives a null collection, and then no cookie preference is
        // written.
        val cookielist: Collection<String>? = response.headers["Set-Cookie"]

        cookielist?.let {
            // "cookiefull" receives every Set-Cookie value joined with no separator, so "a=1;
            // path=/" and "b=2" become "a=1; path=/b=2". "cookie" keeps the last value whose first
            // seven characters are "ASP.NET", because later matches overwrite earlier ones.
            var cookiestring = ""
            for (cookie in cookielist) {
                cookiestring=cookiestring+cookie
                if(cookie.substring(0,7)=="ASP.NET"){
                    PreferenceHelper(context).putStringPref("cookie",cookie)
                }
            }
            PreferenceHelper(context).putStringPref("cookiefull",cookiestring)
        }

        // Runs on every attempt, whether or not the login succeeds.
        PreferenceHelper(context).putStringPref("facebookToken","")

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                // The recursive call repeats the whole request, including the cookie saving and
                // the token clearing.
                tries += 1
                if(tries < MAX_TRIES){
                    login(email, password, isPersistent)
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()
                Pair(true, data)
            }
        }
    }

    fun requestPasswordReset(email: String): Pair<Boolean, String> {
        val url = resetPassURL + "?state=1"
        val (_, _, result) = Fuel.post(url, listOf(
            emailField to "\"" + email + "\""
        ))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                failurePair(result.error)
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                Pair(true, data)
            }
        }
    }

    /**
     * Sends the token as a quoted JSON string body. The token is stored before the request, so
     * refreshData picks this path from then on, even when the request fails. Cookies are saved
     * only from a successful response.
     */
    fun facebookLogin(token: String): Pair<Boolean, String> {
        val url = fbLoginURL + "?state=1"
        val httpPost = url.httpPost()
            .header(apiKeyField to "YOUR_API_KEY")
        // The quotes make the body a JSON string literal, which matches the Content-Type set
        // below.
        httpPost.body("\"" + token + "\"", Charset.defaultCharset())
        PreferenceHelper(context).putStringPref("facebookToken",token)
        httpPost.headers["Content-Type"] = "application/json"
        val (_, response, result) = httpPost.responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    facebookLogin(token)
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()

                // Only cookies starting with "ASP.NET" are kept, under the same "cookie" key that
                // password login uses. Session calls therefore do not depend on which login ran.
                val cookielist: Collection<String>? = response.headers["Set-Cookie"]

                cookielist?.let {
                    for (cookie in cookielist) {
                        if(cookie.substring(0,7)=="ASP.NET"){
                            PreferenceHelper(context).putStringPref("cookie",cookie)
                        }
                    }
                }

                Pair(true, data)
            }
        }
    }

    /**
     * Same request shape as facebookLogin against the registration endpoint, but the token is not
     * stored. The next refreshData therefore still follows whatever token the last login left.
     */
    fun facebookRegister(token: String): Pair<Boolean, String> {
        val url = fbRegisterURL + "?state=1"
        val httpPost = url.httpPost()
            .header(apiKeyField to "YOUR_API_KEY")
        httpPost.body("\"" + token + "\"", Charset.defaultCharset())
        httpPost.headers["Content-Type"] = "application/json"
        val (_, response, result) = httpPost.responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    facebookRegister(token)
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()

                val cookielist: Collection<String>? = response.headers["Set-Cookie"]

                cookielist?.let {
                    for (cookie in cookielist) {
                        if(cookie.substring(0,7)=="ASP.NET"){
                            PreferenceHelper(context).putStringPref("cookie",cookie)
                        }
                    }
                }

                Pair(true, data)
            }
        }
    }

    /**
     * Builds a JSON object from the form values and posts it with a JSON content type. Each retry
     * rebuilds the body from the same arguments.
     */
    fun register(firstName: String, lastName:String, email: String, password: String, country: String, privacy: Boolean, advertising: Boolean): Pair<Boolean, String> {
        val url = registerURL + "?state=1"
        val json = JSONObject()
        json.put(firstNameField,firstName)
        json.put(lastNameField,lastName)
        json.put(emailField,email)
        json.put(passwordField,password)
        json.put(countryField,country)
        json.put(privacyField,privacy)
        json.put(advertisingField,advertising)
        val httpPost = url.httpPost()
            .header(apiKeyField to "YOUR_API_KEY")
        httpPost.body(json.toString())
        httpPost.headers["Content-Type"] = "application/json"
        val (_, response, result) = httpPost.responseString()

        // Cookies are saved before the result is checked, so a failed registration response can
        // still replace the stored session cookie.
        val cookielist: Collection<String>? = response.headers["Set-Cookie"]

        cookielist?.let {
            for (cookie in cookielist) {
                if(cookie.substring(0,7)=="ASP.NET"){
                    PreferenceHelper(context).putStringPref("cookie",cookie)
                }
            }
        }

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    register(firstName, lastName, email, password, country, privacy, advertising)
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()
                Pair(true, data)
            }
        }
    }

    /**
     * First registers the push token again with the stored user's id, level and targets, ignoring
     * the result. Then it posts the user's JSON with the session cookie. Every retry repeats the
     * token registration as well.
     */
    fun sendUserUpdate(): Pair<Boolean, String> {
        val url = "https://www.portal.example/" + apiUserEditUrl + "?state=1"
        val user = PreferenceHelper(context).getUser()
        val pushToken = PreferenceHelper(context).getStringPref("firebaseToken")

        // Null targets become an empty list, which registerToken sends as "()".
        registerToken(
            user.id.toString(),
            pushToken,
            user.level.toString(),
            (user.targets?.map{ it.toString() }) ?: emptyList())

        val json = user.convertToJson()

        val httpPost = url.httpPost()
            .header(
                apiKeyField to "YOUR_API_KEY",
                "Cookie" to PreferenceHelper(context).getStringPref("cookie")
            )
        httpPost.body(json.toString())
        httpPost.headers["Content-Type"] = "application/json"
        val (_, _, result) = httpPost.responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    sendUserUpdate()
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                Pair(true, data)
            }
        }
    }

    /**
     * Fetches the wishlist with lang and state=1 as query parameters and the session cookie. A
     * body of "[3,8]" yields [3, 8]. Both an undecodable body and exhausted retries return an
     * empty list, so an empty result does not show whether the request worked.
     */
    fun getSwimListIds(): ArrayList<Long> {
        val url = "https://www.portal.example/" + apiUserSwimListUrl
        val (_, _, result) = url.httpGet(listOf(langField to lang) + listOf("state" to 1))
            .header(
                apiKeyField to "YOUR_API_KEY",
                "Cookie" to PreferenceHelper(context).getStringPref("cookie")
            )
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    getSwimListIds()
                } else {
                    tries = 0
                    ArrayList()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                // The stable configuration is strict, so anything other than a JSON array of
                // numbers ends in the catch below.
                val json = Json(JsonConfiguration.Stable)
                try {
                    ArrayList(json.parse(Long.serializer().list, data))
                } catch (e: JsonDecodingException) {
                    ArrayList()
                }
            }
        }
    }

    /**
     * An id of -1 means no item: it returns (false, "") without any request. Otherwise the body is
     * the bare number, so 12 is sent as 12 under a JSON content type. Success returns an empty
     * message, and the response body is only logged.
     */
    fun addToSwimList(id: Long): Pair<Boolean, String> {
        if (id == -1L) return Pair(false, "")

        val url = "https://www.portal.example/" + apiUserSwimListUrl + "?state=1"

        val httpPost = url.httpPost()
            .body(id.toString())
            .header(
                apiKeyField to "YOUR_API_KEY",
                "Cookie" to PreferenceHelper(context).getStringPref("cookie")
            )
        httpPost.headers["Content-Type"] = "application/json"

        val (_, _, result) = httpPost.responseString()
        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    addToSwimList(id)
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                Pair(true, "")
            }
        }
    }

    fun removeFromSwimList(id: Long): Pair<Boolean, String> {
        // Id 42 gives ".../api/user/wishlist/42". Here state travels as a query parameter of the
        // DELETE instead of being part of the string.
        val url = "https://www.portal.example/" + apiUserSwimListUrl + "/" + id.toInt().toString()
        val (_, _, result) = url.httpDelete(listOf("state" to 1))
            .header(
                apiKeyField to "YOUR_API_KEY",
                "Cookie" to PreferenceHelper(context).getStringPref("cookie")
            )
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    removeFromSwimList(id)
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                Pair(true, "")
            }
        }
    }

    /**
     * Catalogue calls send only the API key and language, with no session cookie. A null parse
     * result and exhausted retries both give an empty list.
     */
    fun listExercises(): ArrayList<Exercise> {
        val url = "https://www.portal.example/" + apiExerciseUrl
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    listExercises()
                } else {
                    tries = 0
                    ArrayList<Exercise>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                ExerciseParser().getExerciseListFromJson(data) ?: ArrayList<Exercise>()
            }
        }
    }

    /**
     * Never returns null. A failure or an unparsable body yields a default-constructed Exercise,
     * which callers receive like a real one.
     */
    fun getExercise(id: Long): Exercise {
        val url = "https://www.portal.example/" + apiExerciseUrl + "/" + id.toInt().toString()
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    getExercise(id)
                } else {
                    tries = 0
                    Exercise()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                ExerciseParser().getExerciseDetailFromJson(data) ?: Exercise()
            }
        }
    }

    fun getExerciseRelatedTrainings(id: Long): ArrayList<Training> {
        // The id follows the trailing slash directly, so id 5 gives ".../api/training/exercise/5".
        val url = "https://www.portal.example/" + apiExerciseRelatedTrainingsUrl + id.toInt().toString()
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    getExerciseRelatedTrainings(id)
                } else {
                    tries = 0
                    ArrayList<Training>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                TrainingParser().getTrainingListFromJson(data) ?: ArrayList<Training>()
            }
        }
    }

    /**
     * Same flow as the other list calls, with an explicit JSON Content-Type header on the GET.
     */
    fun listTrainings(): ArrayList<Training> {
        val url = "https://www.portal.example/" + apiTrainingUrl
        val httpGet = url.httpGet(listOf(langField to lang)).header(apiKeyField to "YOUR_API_KEY")
        httpGet.headers["Content-Type"] = "application/json"
        val (_, _, result) = httpGet.responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    listTrainings()
                } else {
                    tries = 0
                    ArrayList<Training>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                TrainingParser().getTrainingListFromJson(data) ?: ArrayList<Training>()
            }
        }
    }

    /**
     * Builds the query by hand instead of passing parameters. Id 9 with lang "fr" gives
     * ".../api/training/9?lang=fr", and a null language becomes "it".
     */
    fun getTraining(id: Long): Training {
        var url = "https://www.portal.example/" + apiTrainingUrl + "/" + id.toInt().toString()
        url += "?" + langField + "=" + (lang ?: "it")
        val httpGet = url.httpGet().header(apiKeyField to "YOUR_API_KEY")
        httpGet.headers["Content-Type"] = "application/json"
        val (_, _, result) = httpGet.responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    getTraining(id)
                } else {
                    tries = 0
                    Training()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                TrainingParser().getTrainingDetailFromJson(data) ?: Training()
            }
        }
    }

    /**
     * Logs in again through refreshData so the session cookie is fresh, downloads the document and
     * returns a content URI for it. An empty path or a failed login returns Uri.EMPTY without
     * downloading. Every retry logs in again before downloading.
     */
    fun printTraining(printUrl: String): Uri {
        val refreshLogin = refreshData()

        if (printUrl == "" || !refreshLogin.first) {
            return Uri.EMPTY
        }

        val url = "https://www.portal.example/" + printUrl

        // The download is streamed to filesDir/download.pdf. The connect timeout is 30 s and the
        // read timeout 60 s, longer than the library defaults used elsewhere in this class.
        val (_, _, result) = url.httpDownload(listOf(langField to lang))
            .destination { _, _ -> File(context?.filesDir, "download.pdf") }
            .header(
                apiKeyField to "YOUR_API_KEY",
                "Cookie" to PreferenceHelper(context).getStringPref("cookie")
            )
            .timeout(30000)
            .timeoutRead(60000)
            .response()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    printTraining(printUrl)
                } else {
                    tries = 0
                    Uri.EMPTY
                }
            }
            is Result.Success -> {
                // The same bytes are written a second time into the external_files subfolder, and
                // that copy is the one the URI points to. mkdir simply returns false when the
                // folder already exists.
                val data = result.get()

                val filesDir = File(context?.filesDir, "external_files")
                filesDir.mkdir()

                val pdfFile = File(filesDir.path, "download.pdf")
                val fo = FileOutputStream(pdfFile)
                fo.write(data)
                fo.close()

                // FileProvider resolves the authority "<package>.fileprovider" to a declared
                // provider whose paths must include this file, otherwise getUriForFile throws. A
                // null context throws here.
                FileProvider.getUriForFile(context!!, context!!.getPackageName() + ".fileprovider", pdfFile)
            }
        }
    }

    /**
     * An empty stored social token means password login with the stored email and password,
     * requested as persistent. Any other value replays the social login. A stored user without
     * email or password throws on the !! operators.
     */
    fun refreshData(): Pair<Boolean, String> {
        val fbToken = PreferenceHelper(context).getStringPref("facebookToken")
        val user = PreferenceHelper(context).getUser()
        if(fbToken == ""){
            return login(user.email!!, user.password!!, true)
        } else {
            return facebookLogin(fbToken)
        }
    }

    /**
     * Same pattern as listExercises, with results parsed by ToolParser.
     */
    fun listTools(): ArrayList<Tool> {
        val url = "https://www.portal.example/" + apiToolUrl
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    listTools()
                } else {
                    tries = 0
                    ArrayList<Tool>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                ToolParser().getToolListFromJson(data) ?: ArrayList<Tool>()
            }
        }
    }

    /**
     * Falls back to a default Tool, never null, after failures or an unparsable body.
     */
    fun getTool(id: Long): Tool {
        val url = "https://www.portal.example/" + apiToolUrl + "/" + id.toInt().toString()
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    getTool(id)
                } else {
                    tries = 0
                    Tool()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                ToolParser().getToolDetailFromJson(data) ?: Tool()
            }
        }
    }

    fun getToolRelatedTrainings(id: Long): ArrayList<Training> {
        // Id 7 gives ".../api/training/tool/7". The response is parsed as trainings, not tools.
        val url = "https://www.portal.example/" + apiToolRelatedTrainingsUrl + id.toInt().toString()
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES){
                    getToolRelatedTrainings(id)
                } else {
                    tries = 0
                    ArrayList<Training>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                TrainingParser().getTrainingListFromJson(data) ?: ArrayList<Training>()
            }
        }
    }

    /**
     * Same list pattern. Exhausted retries and a null parse both end as an empty list.
     */
    fun listTargets(): ArrayList<Target> {
        val url = "https://www.portal.example/" + apiTargetUrl
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES) {
                    listTargets()
                } else {
                    tries = 0
                    ArrayList<Target>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                TargetParser().getTargetListFromJson(data) ?: ArrayList<Target>()
            }
        }
    }

    /**
     * Falls back to a default Target, never null.
     */
    fun getTarget(id: Long): Target {
        val url = "https://www.portal.example/" + apiTargetUrl + "/" + id.toInt().toString()
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES) {
                    getTarget(id)
                } else {
                    tries = 0
                    Target()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                TargetParser().getTargetDetailFromJson(data) ?: Target()
            }
        }
    }

    /**
     * Same list pattern for levels.
     */
    fun listLevels(): ArrayList<Level> {
        val url = "https://www.portal.example/" + apiLevelUrl
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES) {
                    listLevels()
                } else {
                    tries = 0
                    ArrayList<Level>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                LevelParser().getLevelListFromJson(data) ?: ArrayList<Level>()
            }
        }
    }

    /**
     * Falls back to a default Level, never null.
     */
    fun getLevel(id: Long): Level {
        val url = "https://www.portal.example/" + apiLevelUrl + "/" + id.toInt().toString()
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES) {
                    getLevel(id)
                } else {
                    tries = 0
                    Level()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                LevelParser().getLevelDetailFromJson(data) ?: Level()
            }
        }
    }

    /**
     * Calls the notification service with no API key and the language as the last path segment.
     * Parser exceptions are caught, so any unexpected body becomes an empty list.
     */
    fun listSocial(): ArrayList<Social> {
        val url = socialURL + lang

        val (_, _, result) = url.httpGet()
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES) {
                    listSocial()
                } else {
                    tries = 0
                    ArrayList<Social>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                try {
                    SocialParser().getSocialListFromJson(data) ?: ArrayList<Social>()
                } catch (e: Exception) {
                    ArrayList<Social>()
                }
            }
        }
    }

    /**
     * Same flow as listSocial for the news feed, including the catch-all on parsing.
     */
    fun listNews(): ArrayList<News> {
        val url = newsURL + lang

        val (_, _, result) = url.httpGet()
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES) {
                    listNews()
                } else {
                    tries = 0
                    ArrayList<News>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                try {
                    NewsParser().getNewsListFromJson(data) ?: ArrayList<News>()
                } catch (e: Exception) {
                    ArrayList<News>()
                }
            }
        }
    }

    /**
     * Same list pattern for coaches, with only the API key and language sent.
     */
    fun listCoaches(): ArrayList<Coach> {
        val url = "https://www.portal.example/" + apiCoachUrl
        val (_, _, result) = url.httpGet(listOf(langField to lang))
            .header(apiKeyField to "YOUR_API_KEY")
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonERROR", result.error.response.toString())
                tries += 1
                if(tries < MAX_TRIES) {
                    listCoaches()
                } else {
                    tries = 0
                    ArrayList<Coach>()
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejson", data)
                CoachParser().getCoachListFromJson(data) ?: ArrayList<Coach>()
            }
        }
    }

    /**
     * Posts the device token as form fields and counts failures in triesFirebase. Targets ["2",
     * "5"] are sent as "(2,5)", and an empty list as "()".
     */
    fun registerToken(idUser: String, token: String, level: String, target: List<String>): Pair<Boolean, String> {
        // only these languages are supported by the push service, the rest falls back to English
        var pushLang = "en"
        // A language outside these four, including null, leaves the push language as "en". For
        // example, "pt" is sent as "en".
        when (lang) {
            "it", "fr", "de", "es" -> pushLang = lang
        }
        val params: List<Pair<String, Any>> = listOf(
            "id_user" to idUser,
            "device_token" to token,
            "platform" to "android",
            "language" to pushLang,
            "codice_level" to level,
            "codice_target" to target.joinToString(",", "(", ")")
        )

        val (_, _, result) = registerTokenURL.httpPost(params)
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonFirebaseER", result.error.response.toString())
                triesFirebase += 1
                if(triesFirebase < MAX_TRIES){
                    registerToken(idUser, token, level, target)
                } else {
                    triesFirebase = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejsonFirebase", data)
                Pair(true, data)
            }
        }
    }

    /**
     * The booleans go out as 1 or 0, so news on and trainings off send push_news=1 and
     * push_trainings=0. Unlike registerToken, this method counts failures in the shared tries
     * field.
     */
    fun updateNotificationsSettings(idUser: String, news: Boolean, trainings: Boolean): Pair<Boolean, String> {

        val params: List<Pair<String, Any>> = listOf(
            "id_user" to idUser,
            "push_news" to (if (news) 1 else 0),
            "push_trainings" to (if (trainings) 1 else 0)
        )

        val (_, _, result) = updateNotificationsSettingsURL.httpPost(params)
            .responseString()

        return when (result) {
            is Result.Failure -> {
                Log.d("responsejsonFirebaseER", result.error.response.toString())
                tries += 1
                if (tries < MAX_TRIES) {
                    updateNotificationsSettings(idUser, news, trainings)
                } else {
                    tries = 0
                    failurePair(result.error)
                }
            }
            is Result.Success -> {
                val data = result.get()
                Log.d("responsejsonFirebase", data)
                Pair(true, data)
            }
        }
    }

    /**
     * Reads the error body as JSON and returns its "message", so a body of {"message":"Wrong
     * password"} gives (false, "Wrong password").
     */
    private fun failurePair(error: FuelError): Pair<Boolean, String> {
        return try {
            val errorDic = JSONObject(String(error.response.data))
            val message = errorDic.getString("message")
            Pair(false, message)
        } catch (e: Exception) {
            // Reached when the body is not JSON or has no "message". A socket timeout maps to the
            // localized no-connection text, or to "Error" without a context. Any other failure
            // maps to "Error".
            val message = if (error.exception is SocketTimeoutException) {
                context?.resources?.getString(R.string.no_connection) ?: "Error"
            } else {
                "Error"
            }
            Pair(false, message)
        }
    }
}
