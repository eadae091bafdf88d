/*
 * Runs Guard.runAll as a WorkManager job and returns success even when it throws, so a failed run
 * is not retried.
 */
package com.valroza.android.core

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Background worker that runs all of Guard's checks. */
class GuardWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        return try {
            Guard.runAll(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Result.success()
        }
    }
}
