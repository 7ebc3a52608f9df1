/*
 * Loops the bell notification sound through one shared MediaPlayer held by a process-wide object,
 * so at most one loop plays at a time. Both methods are synchronized on the object. start does
 * nothing while a loop is already playing; otherwise it releases any leftover player and creates a
 * fresh looping one. stop releases the player and clears it, and the reason strings only appear in
 * log lines.
 */
package com.rentatec.loja.push

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import com.rentatec.loja.R

internal object PersistentNewOrderSound {
    private const val TAG = "PersistentOrderSound"
    private var player: MediaPlayer? = null

    @Synchronized
    fun start(context: Context, reason: String = "unknown") {
        if (player?.isPlaying == true) return
        // A player that exists but has stopped playing is released here before a new one is
        // created.
        stop("restart:$reason")

        runCatching {
            MediaPlayer.create(context.applicationContext, R.raw.bell_notification)?.apply {
                isLooping = true
                start()
            }
        }.onFailure {
            Log.e(TAG, "falha ao iniciar toque persistente reason=$reason: ${it.message}", it)
        }.onSuccess { started ->
            player = started
            if (started != null) {
                Log.i(TAG, "toque persistente iniciado reason=$reason")
            }
        }
    }

    @Synchronized
    fun stop(reason: String = "unknown") {
        val current = player ?: return
        runCatching {
            if (current.isPlaying) current.stop()
            current.release()
        }.onFailure {
            Log.e(TAG, "falha ao parar toque persistente reason=$reason: ${it.message}", it)
        }
        // Cleared even when stop or release threw, so a later start never reuses a broken player.
        player = null
        Log.i(TAG, "toque persistente parado reason=$reason")
    }
}
