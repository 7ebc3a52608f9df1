package com.rentatec.loja.push

import android.content.Context
import android.util.Log
import com.rentatec.loja.data.ApiClient
import com.rentatec.loja.data.DeviceConfigStore
import com.rentatec.loja.data.SessionStore
import com.rentatec.loja.data.StoreRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object EmbeddedAgentPushSync {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val mutex = Mutex()

    @Volatile
    private var running = false

    @Volatile
    private var pending = false

    /**
     * Returns at once. A request that arrives while a sync runs is logged and sets pending; its type
     * and itemId appear in no reason string.
     */
    fun requestSync(context: Context, type: String, itemId: String?) {
        scope.launch {
            // Only one sync runs at a time; requests during a run are folded into one more pass.
            mutex.withLock {
                if (running) {
                    pending = true
                    Log.i("AgentPushSync", "sync pending type=$type itemId=$itemId")
                    return@launch
                }
                running = true
            }

            try {
                do {
                    // Cleared before the pass, so a request arriving during this pass forces one
                    // more loop.
                    mutex.withLock { pending = false }
                    val session = SessionStore(context.applicationContext)
                    val config = DeviceConfigStore(context.applicationContext)
                    val api = ApiClient(session).service
                    val repository = StoreRepository(api, session, config)
                    Log.i("AgentPushSync", "sync start type=$type itemId=$itemId")
                    // A null itemId gives a reason such as "fcm:order:".
                    repository.triggerEmbeddedPrintSync(context.applicationContext, "fcm:$type:${itemId.orEmpty()}")
                } while (mutex.withLock { pending })
            } finally {
                // Reset in finally so that a failed pass does not leave running stuck and block
                // later requests. A request that set pending after the loop's last check is run by
                // a new call, as it found this sync still running.
                val missed = mutex.withLock { running = false; pending }
                Log.i("AgentPushSync", "sync finished")
                if (missed) requestSync(context, type, itemId)
            }
        }
    }
}
