/*
 * Notification setup run from composition. A permission launcher is registered up front, then a
 * one-shot effect asks for POST_NOTIFICATIONS where needed and hands the Firebase messaging token
 * to RegisterPushToken.
 */
package com.rentatec.loja

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.rentatec.loja.ui.AppViewModel

/**
 * Once per login: asks for the notification permission (Android 13+, result ignored), then
 * registers this device's push token with the store.
 */
@Composable
fun PermissionAndFcm(app: AppViewModel) {
    val context = LocalContext.current
    // The launcher must be created during composition, before the effect can launch it.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), NoOpPermissionResult)
    LaunchedEffect(Unit) {
        // Below Android 13 notifications need no runtime permission, so the request is skipped
        // there. It is also skipped when the permission is already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val registerPushToken = RegisterPushToken(app)
        // launch does not wait for the user's answer, so the token is fetched at the same time.
        // Registration runs only when the token task succeeds.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { registerPushToken(it) }
    }
}
