/*
 * Keeps records in per-class SharedPreferences files, where each key is a record id and each value
 * is an ISO local date-time string. Each Dao subclass gets its own file. CleanupRepository
 * collects records from all five daos asynchronously and deletes them one by one. DatabaseProvider
 * reads the retention period from a separate "settings" file.
 */
package com.gardevex.availability

import android.content.Context
import java.sql.Timestamp
import java.time.LocalDateTime
import java.util.concurrent.CompletableFuture
import java.util.logging.Logger

object Logging {
    val logger = Logger.getGlobal()
}

/**
 * Timestamp.valueOf reads the local date-time in the JVM's default time zone, so the epoch value
 * depends on that zone.
 */
fun LocalDateTime.toEpochMillis() = Timestamp.valueOf(this).time

suspend fun <T> CompletableFuture<T>.await(): T = get()

class DatabaseProvider(private val context: Context) {
    fun handle() = CompletableFuture.completedFuture(this)

    // If "retentionMillis" is unset, the default of 2_592_000_000 ms is used, which is 30 days (30
    // × 86_400_000).
    fun retentionMillis() =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("retentionMillis", 2_592_000_000)
}

open class Dao(context: Context) {
    /**
     * The file name comes from the runtime subclass, so ItemDao and HistoryDao read separate files
     * named "ItemDao" and "HistoryDao".
     */
    private val store = context.getSharedPreferences(javaClass.simpleName, Context.MODE_PRIVATE)

    fun records() = store.all.keys.map { Record(it) }

    inner class Record(private val id: String) {
        /**
         * The stored value is parsed as an ISO local date-time, for example "2000-01-01T00:00".
         */
        fun createdAt() = LocalDateTime.parse(store.getString(id, null))

        fun delete() = store.edit().remove(id).commit()
    }
}

class ItemDao(context: Context) : Dao(context)
class HistoryDao(context: Context) : Dao(context)
class SessionDao(context: Context) : Dao(context)
class ReportDao(context: Context) : Dao(context)
class DiagnosticsDao(context: Context) : Dao(context)

class CleanupRepository(itemDao: Dao, historyDao: Dao, sessionDao: Dao, reportDao: Dao, diagnosticsDao: Dao) {
    private val daos = listOf(itemDao, historyDao, sessionDao, reportDao, diagnosticsDao)

    /**
     * Runs on the common ForkJoinPool and merges the records of all five daos into one list.
     */
    fun source() = CompletableFuture.supplyAsync { daos.flatMap { it.records() } }

    fun delete(vararg records: Dao.Record) = records.forEach { it.delete() }
}
