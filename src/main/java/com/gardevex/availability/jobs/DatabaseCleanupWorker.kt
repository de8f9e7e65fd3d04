/*
 * A WorkManager coroutine job that reads a retention period from the database, measures each
 * record's age against the current time, and deletes every record whose age has reached that
 * period in one vararg delete call.
 */
package com.gardevex.availability.jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.gardevex.availability.CleanupRepository
import com.gardevex.availability.DatabaseProvider
import com.gardevex.availability.DiagnosticsDao
import com.gardevex.availability.HistoryDao
import com.gardevex.availability.ItemDao
import com.gardevex.availability.Logging
import com.gardevex.availability.ReportDao
import com.gardevex.availability.SessionDao
import com.gardevex.availability.await
import com.gardevex.availability.toEpochMillis
import java.time.LocalDateTime

class DatabaseCleanupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val database = DatabaseProvider(context)
    private val cleanupRepository = CleanupRepository(
        itemDao = ItemDao(context),
        historyDao = HistoryDao(context),
        sessionDao = SessionDao(context),
        reportDao = ReportDao(context),
        diagnosticsDao = DiagnosticsDao(context)
    )

    override suspend fun doWork(): Result {
        // runCatching turns any exception from the loads or the delete into Result.failure(), so
        // this worker never reports Result.retry().
        return runCatching {
            val settings = database.handle().await()
            val retentionMillis = settings.retentionMillis()
            // Both this time and each createdAt go through the same toEpochMillis conversion, so
            // their difference is an age in milliseconds.
            val cutoffMillis = LocalDateTime.now().toEpochMillis()

            val records = cleanupRepository.source().await()
            // Records whose age has reached the retention period are removed
            val expired = records.filter { record ->
                val created = record.createdAt().toEpochMillis()
                // With retentionMillis 86,400,000, a record created exactly 86,400,000 ms ago
                // gives a difference equal to it and is deleted.
                cutoffMillis - created >= retentionMillis
            }

            // When nothing has expired, delete is still called, with zero arguments.
            cleanupRepository.delete(*expired.toTypedArray())
            Logging.logger.info("Deleted ${expired.size} rows older than retention window")
            Result.success()
        }.getOrElse {
            Result.failure()
        }
    }
}
