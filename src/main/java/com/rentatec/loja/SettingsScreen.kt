/*
 * Store settings screen. Name, order tracking and auto-accept are drafts that reset from the
 * ViewModel's store value. Logo and banner go straight to upload when a file is picked. The
 * notifications card is shown only while notificationsEnabled is false, and that flag is refreshed
 * each time the screen resumes.
 */
package com.rentatec.loja

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.rentatec.loja.ui.MoreViewModel

/**
 * Store name, logo and banner, order behaviour, the background / notification help and the PC agent.
 * The drafts are taken again from each store value the ViewModel holds.
 */
@Composable
internal fun SettingsScreen(vm: MoreViewModel) {
    val context = LocalContext.current
    // Loads the store once when the screen enters composition. Until then the drafts hold empty or
    // false values.
    LaunchedEffect(Unit) { vm.refreshStore() }
    val store = vm.store.value.data
    // Keyed on the store object, so any newly loaded store replaces the drafts and drops unsaved
    // edits.
    val name = remember(store) { mutableStateOf(store?.name.orEmpty()) }
    val tracking = remember(store) { mutableStateOf(store?.enableOrderTracking ?: false) }
    val autoAccept = remember(store) { mutableStateOf(store?.autoAcceptOrders ?: false) }
    // A cancelled picker gives null, so nothing is uploaded.
    val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { vm.uploadLogo(context, it) }
    }
    val bannerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { vm.uploadBanner(context, it) }
    }
    // Starts true so the notifications card stays hidden until the first check runs.
    val notificationsEnabled = remember { mutableStateOf(true) }
    // Created once, with the context and the flag it may write.
    val refreshNotifications = remember { SettingsNotificationsRefresh(context, notificationsEnabled) }
    // The effect body runs on each resume, so returning from system settings checks the state
    // again.
    LifecycleResumeEffect(Unit) {
        refreshNotifications()
        // LifecycleResumeEffect requires this pause and dispose block. There is nothing to undo
        // here.
        onPauseOrDispose { }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        SmartCard {
            Text("Loja", fontWeight = FontWeight.Bold, color = TextMain)
            SmartTextField(name.value, SettingsNameChange(name), "Nome da loja", Icons.Default.Store)
            GreenButton("Salvar nome", Icons.Default.Save, SettingsSaveName(vm, name))
        }
        SmartCard {
            Text("Logo e banner", fontWeight = FontWeight.Bold, color = TextMain)
            Text(if (store?.logoUrl.isNullOrBlank()) "Sem logo" else "Logo enviada", color = TextMuted)
            OutlinedAction("Escolher logo", Icons.Default.Image, onClick = SettingsLogoPickerAction(logoPicker))
            Text(if (store?.bannerUrl.isNullOrBlank()) "Sem banner" else "Banner enviado", color = TextMuted)
            OutlinedAction("Escolher banner", Icons.Default.Wallpaper, onClick = SettingsBannerPickerAction(bannerPicker))
        }
        SmartCard { SettingsOrdersSection(tracking, autoAccept, vm) }
        if (!notificationsEnabled.value) SmartCard { SettingsNotificationsCard(context) }
        SmartCard { SettingsBackgroundCard(context) }
        SmartCard { SettingsPrinterAgentSection(context) }
    }
}
