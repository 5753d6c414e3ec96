package com.obrizo.swimin.helpers

import com.obrizo.swimin.AppStart
import com.obrizo.swimin.storage.model.domain.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceHelperTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun stored(ph: PreferenceHelper) =
        Triple(ph.getUser().copy(targets = null), ph.getUser().targets!!.toSet(), ph.getBoolPref("push_trainings"))

    @Test
    fun storesTheServersUserAndRestoresItsBackup() {
        AppStart.loggedIn()
        val ph = PreferenceHelper(app)
        val mario = Triple(User(1, "Mario", "Rossi", "mario.rossi@example.com", "nuotare1", "IT", "1985-04-12T00:00:00",
            "Via dei Tigli 4", "Milano", "+39 02 0000 0001", null, "Swimming three times a week.", 2, "", false, true, false), setOf(1L, 5L), true)
        assertEquals(mario, stored(ph))

        ph.doUserBackup()
        ph.putAll(JSONObject(ApiRequestHelper(app).login("anna.neri@example.com", "nuotare2", true).second), null)
        assertEquals(Triple("Anna", setOf(4L), false), stored(ph).let { Triple(it.first.firstName, it.second, it.third) })
        assertEquals("nuotare1", ph.getUser().password)
        ph.doUserRestoreBackup()
        assertEquals(mario, stored(ph))
    }
}
