/*
 * Brings push registration and background services back after a restart, either by queuing a
 * one-time WorkManager job that needs a network connection or by syncing directly in run. run
 * needs a saved session token, and without one it returns before any network call. With a token it
 * registers the FCM token under role PANEL and loads the print agent config. It registers role
 * ANDROID_AGENT only when this device is the active agent, then starts the order monitor and
 * either wakes the embedded print sync or stops the polling service.
 */
package com.rentatec.loja.push

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import com.rentatec.loja.printagent.service.PollingForegroundService
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.flow.first

object AppStartupRecovery {
  private const val BOOT_SYNC_WORK = "rentatec_boot_sync"
  private const val TAG = "BootRecovery"

  /**
   * The fixed unique work name keeps at most one job of this kind queued. KEEP leaves an existing
   * queued or running job alone and drops this request, while REPLACE cancels that job and queues
   * this one.
   */
  fun enqueue(
    context: Context,
    reason: String,
    replace: Boolean = false,
  ) {
    val request = OneTimeWorkRequest.Builder(BootSyncWorker::class.java)
      .setConstraints(
        Constraints.Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build(),
      )
      .addTag(BOOT_SYNC_WORK)
      .build()
    val policy = if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
    WorkManager.getInstance(context.applicationContext)
      .enqueueUniqueWork(BOOT_SYNC_WORK, policy, request)
    Log.i(TAG, "WorkManager agendado reason=$reason policy=$policy")
  }

  suspend fun run(context: Context, reason: String) {
    val appContext = context.applicationContext
    Log.i(TAG, "sync start reason=$reason")

    OrderNotificationChannels.ensureChannels(appContext)

    val sessionStore = SessionStore(appContext)
    val deviceConfigStore = DeviceConfigStore(appContext)
    // first() reads only the current stored session snapshot and stops collecting further changes.
    val session = sessionStore.state.first()
    val hasSession = !session.token.isNullOrBlank()
    Log.i(TAG, "sessao encontrada=$hasSession storeId=${session.storeId.orEmpty()}")
    if (!hasSession) {
      Log.i(TAG, "sync abort reason=$reason sem sessao salva")
      return
    }

    // This id is compared with activeAndroidDeviceId below, so the device acts as agent only if
    // the backend config names this exact id.
    val deviceId = deviceConfigStore.getOrCreateDeviceId()
    Log.i(TAG, "storeId/deviceId restaurados storeId=${session.storeId.orEmpty()} deviceId=$deviceId")
    val repository = StoreRepository(
      ApiClient(sessionStore).service,
      sessionStore,
      deviceConfigStore,
    )

    // A failed token task gives null, and a blank token is also turned into null, so both cases
    // skip every push registration below.
    val fcmToken = FirebaseMessaging.getInstance().token.awaitOrNull()
      ?.takeIf { it.isNotBlank() }
    Log.i(TAG, "FCM token atual obtido=${!fcmToken.isNullOrBlank()}")

    // A failed registration is only logged, and the sync goes on.
    fcmToken?.let { token ->
      runCatching { repository.registerPushToken(token, "PANEL") }
        .onSuccess { Log.i(TAG, "token enviado ao backend role=PANEL deviceId=$deviceId") }
        .onFailure { Log.e(TAG, "falha ao registrar role PANEL: ${it.message}", it) }
    }

    val agentConfig = runCatching { repository.printAgentConfig() }
      .onFailure { Log.e(TAG, "falha ao carregar modo do agente: ${it.message}", it) }
      .getOrNull()
    // Example: mode ANDROID_DEVICE with activeAndroidDeviceId equal to deviceId gives true. The
    // same mode with another device's id, or a failed config load that leaves agentConfig null,
    // gives false.
    val shouldRunAndroidAgent = agentConfig?.mode == "ANDROID_DEVICE" &&
      agentConfig.activeAndroidDeviceId == deviceId

    if (!fcmToken.isNullOrBlank() && shouldRunAndroidAgent) {
      runCatching { repository.registerPushToken(fcmToken, "ANDROID_AGENT") }
        .onSuccess { Log.i(TAG, "token enviado ao backend role=ANDROID_AGENT deviceId=$deviceId") }
        .onFailure { Log.e(TAG, "falha ao registrar role ANDROID_AGENT: ${it.message}", it) }
    } else {
      Log.i(
        TAG,
        "role ANDROID_AGENT ignorada mode=${agentConfig?.mode ?: "unknown"} " +
          "activeAndroidDeviceId=${agentConfig?.activeAndroidDeviceId.orEmpty()} deviceId=$deviceId",
      )
    }

    // The order monitor starts whatever the agent mode is.
    startOrderMonitor(appContext, reason)

    if (shouldRunAndroidAgent) {
      val started = repository.triggerEmbeddedPrintSync(appContext, "boot:$reason")
      Log.i(TAG, "StoreAgentPrintCoordinator wake iniciado=$started")
    } else {
      // When this device is not the agent, the polling service is stopped rather than left
      // running.
      PollingForegroundService.stop(appContext)
      Log.i(TAG, "agente de impressao nao iniciado mode=${agentConfig?.mode ?: "unknown"}")
    }

    Log.i(TAG, "sync finished reason=$reason")
  }

  private fun startOrderMonitor(context: Context, reason: String) {
    val intent = Intent(context, OrderMonitorService::class.java)
    // Any exception from starting the foreground service is caught and logged, so it does not
    // abort run.
    runCatching {
      ContextCompat.startForegroundService(context, intent)
    }.onSuccess {
      Log.i(TAG, "monitoramento/notificacoes do painel iniciado reason=$reason")
    }.onFailure {
      Log.e(TAG, "monitoramento do painel nao iniciado reason=$reason: ${it.message}", it)
    }
  }
}

// Resumes with the task result, or null when the task did not succeed.
private suspend fun <T> Task<T>.awaitOrNull(): T? =
  suspendCoroutine { cont ->
    addOnCompleteListener { task ->
      cont.resume(if (task.isSuccessful) task.result else null)
    }
  }
