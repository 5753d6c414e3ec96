/*
 * Checks DashboardViewModel's filtering without any screen: a target chosen before the list
 * arrives still applies once the list is set, and the "all" target brings every training back.
 */
package com.obrizo.swimin.app.dashboard

import android.os.Looper
import com.obrizo.swimin.storage.model.domain.Target
import com.obrizo.swimin.storage.model.domain.Training
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardViewModelTest {

    @Test
    fun chosenTargetFiltersAListLoadedLaterAndAllClearsIt() {
        val burn = Training(id = 2, target = Target(code = "burn"))
        val steady = Training(id = 4, target = Target(code = "endurance"))
        val vm = DashboardViewModel()
        // The filter is set before the list on purpose, and the training with no target is dropped
        // along with the endurance one.
        vm.updateTargetFilter(Pair("burn", 1))
        vm.updateList(arrayListOf(steady, Training(id = 9), burn))
        // Idling the main looper lets the queued updates run before filteredSwimList is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(burn), vm.filteredSwimList.value)
        vm.updateTargetFilter(Pair("all", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, vm.filteredSwimList.value!!.size)
    }
}
