/*
 * Renders the snackbar with a fixed error background only when the more view model's current
 * feedback is non-null and flagged isError. With no feedback, or feedback that is not an error, it
 * uses Surface2, and all text and action colours stay TextMain.
 */
package com.rentatec.loja

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.rentatec.loja.ui.MoreViewModel

@Composable
internal fun MainShellSnackbar(data: SnackbarData, more: MoreViewModel) {
    val feedback = more.feedback.value
    val errorBg = Color(0xFF5B1F25)
    Snackbar(
        snackbarData = data,
        containerColor = if (feedback != null && feedback.isError) errorBg else Surface2,
        contentColor = TextMain,
        actionColor = TextMain,
        dismissActionContentColor = TextMain,
    )
}
