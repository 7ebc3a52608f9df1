/*
 * Runs AppStartupRecovery with the "worker" label as a WorkManager coroutine job, reporting
 * success when it completes and logging any thrown error before deciding on a retry or a final
 * failure.
 */
package com.rentatec.loja.push

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class BootSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        Log.i(TAG, "WorkManager executado attempt=$runAttemptCount")
        // runAttemptCount starts at 0, so failures on attempts 0, 1 and 2 return retry, and a
        // failure on the fourth attempt (count 3) ends the work with failure.
        return runCatching {
            AppStartupRecovery.run(applicationContext, "worker")
        }.fold(
            onSuccess = {
                Log.i(TAG, "WorkManager finalizado com sucesso")
                Result.success()
            },
            onFailure = { err ->
                Log.e(TAG, "WorkManager falhou: ${err.message}", err)
                if (runAttemptCount < 3) Result.retry() else Result.failure()
            }
        )
    }

    companion object {
        private const val TAG = "BootRecovery"
    }
}
