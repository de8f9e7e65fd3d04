/*
 * Runs under Robolectric to check that DatabaseCleanupWorker removes ItemDao entries older than
 * retention and keeps newer ones.
 */
package com.gardevex.availability.jobs

import android.content.Context
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication

@RunWith(RobolectricTestRunner::class)
class DatabaseCleanupWorkerTest {
    @Test
    fun deletesRecordsOlderThanRetention() {
        val store = getApplication().getSharedPreferences("ItemDao", Context.MODE_PRIVATE)
        // One timestamp is long past and one far in the future, so the expected outcome does not
        // depend on the current date.
        store.edit().putString("old", "2000-01-01T00:00").putString("new", "2999-01-01T00:00").commit()

        TestListenableWorkerBuilder<DatabaseCleanupWorker>(getApplication()).build().startWork().get()

        assertEquals(setOf("new"), store.all.keys)
    }
}
