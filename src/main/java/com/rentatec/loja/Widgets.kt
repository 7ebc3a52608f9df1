/*
 * Shared building blocks for the app's screens: Material 3 cards, buttons, fields, toggles and
 * navigation items styled with the palette constants. It also holds plain helpers for Brazilian
 * money text, time input, system settings screens and the main shell's tab state. The composables
 * keep no state of their own, except SelectField's open flag; values come in as arguments and
 * changes go out through callbacks. The Context helpers add FLAG_ACTIVITY_NEW_TASK so they work
 * from any context, not only an activity.
 */
package com.rentatec.loja

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * A full-width rounded card with vertical padding, so stacked cards keep their spacing. Its
 * content runs in a padded Column, giving callers ColumnScope.
 */
@Composable
fun SmartCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Surface2, contentColor = TextMain),
        border = BorderStroke(1.dp, Color(0xFF2A303A)),
    ) {
        // Passing content straight to Column lets callers use ColumnScope modifiers such as
        // weight.
        Column(Modifier.padding(14.dp), content = content)
    }
}

/**
 * A navigation row shown as a card, where a tap anywhere on the row triggers onClick, not only the
 * text.
 */
@Composable
fun MenuAction(title: String, icon: ImageVector, onClick: () -> Unit) {
    SmartCard {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = Orange)
            Spacer(Modifier.width(12.dp))
            // The title takes the remaining width, which pushes the chevron to the right edge.
            Text(title, color = TextMain, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ChevronRight, contentDescription = null, tint = TextMuted)
        }
    }
}

/**
 * Selection is derived by comparing key with selectedKey, so the caller's state alone decides
 * which item is highlighted. A tap only reports the key, and the caller changes the selected key.
 */
@Composable
fun RowScope.NavItem(key: String, label: String, icon: ImageVector, selectedKey: String, onSelect: (String) -> Unit) {
    NavigationBarItem(
        selected = key == selectedKey,
        onClick = { onSelect(key) },
        icon = { Icon(icon, contentDescription = null) },
        label = { Text(label, maxLines = 1, softWrap = false, fontSize = 11.sp) },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Orange,
            selectedTextColor = Orange,
            indicatorColor = Color(0xFF2A303A),
            unselectedIconColor = TextMuted,
            unselectedTextColor = TextMuted,
        ),
    )
}

/**
 * Setting loading both disables the button and swaps the icon for a spinner, so a pending action
 * cannot be clicked twice; enabled=true with loading=true still gives a disabled button.
 */
@Composable
fun OutlinedAction(text: String, icon: ImageVector, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = Modifier.fillMaxWidth(),
        border = BorderStroke(1.dp, Color(0xFF3A4350)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = TextMain),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Orange, strokeWidth = 2.dp)
        else Icon(icon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

/**
 * Has no enabled flag and is always clickable, so onClick must validate input itself, as
 * TokensScreen's create button does.
 */
@Composable
fun GreenButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = Green, contentColor = Color.White),
    ) {
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text, fontWeight = FontWeight.Bold)
    }
}

/**
 * KeyboardType.Password also hides the typed text.
 */
@Composable
fun SmartTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The caller's modifier is extended with fillMaxWidth, so the field always spans its parent.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = TextMuted) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (keyboardType == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * options are (value, label) pairs; the field shows the label of the current value.
 */
@Composable
fun SelectField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    icon: ImageVector,
    onValueChange: (String) -> Unit,
) {
    // Open state of the dropdown, remembered separately for each SelectField.
    val expanded = remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            value = options.firstOrNull { it.first == value }?.second ?: value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            leadingIcon = { Icon(icon, contentDescription = null, tint = TextMuted) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            modifier = Modifier.fillMaxWidth(),
        )
        // The field is read-only and would consume taps, so a transparent box of the same size is
        // drawn over it to open the menu. It must come after the field to sit on top.
        Box(Modifier.matchParentSize().clickable { expanded.value = true })
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // The menu items come from SelectFieldMenu, which receives the caller's callback and
            // the expanded state.
            SelectFieldMenu(options, onValueChange, expanded)
        }
    }
}

/**
 * A label that fills the row, with a switch at the end whose checked track is green.
 */
@Composable
fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = TextMain, modifier = Modifier.weight(1f))
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = Green))
    }
}

@Composable
fun ToggleDescriptionRow(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes all width left of the switch, so long descriptions wrap
        // instead of pushing it off.
        Column(Modifier.weight(1f)) {
            Text(title, color = TextMain)
            Text(description, color = TextMuted, fontSize = 12.sp)
        }
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = Green))
    }
}

/**
 * A small rounded pill label in the given colours.
 */
@Composable
fun TinyBadge(text: String, background: Color, foreground: Color) {
    Text(
        text,
        color = foreground,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(background, RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * 1250 becomes "R$ 12,50" (dot for thousands, comma for decimals).
 */
fun money(cents: Int): String = "R$ " + String.format(Locale("pt", "BR"), "%,.2f", cents / 100.0)

/**
 * Reais text to whole cents: "12,50" becomes 1250; text that is not a number becomes 0.
 */
fun cents(text: String): Int = Math.round((text.parseBrazilianMoney() ?: 0.0) * 100).toInt()

/**
 * "12,50" and "1.234,50" use the comma for decimals; text without a comma is read as is ("12.5").
 */
fun String.parseBrazilianMoney(): Double? {
    // A leading "R$" and the spaces around it are removed, so "R$ 12,50" is read like "12,50".
    val clean = trim().removePrefix("R$").trim()
    return (if (clean.contains(',')) clean.replace(".", "").replace(',', '.') else clean).toDoubleOrNull()
}

/**
 * Keeps up to four digits and puts the colon after the first two once all four are typed: "0930" becomes "09:30".
 * A colon added at the third digit would stand after the field's cursor, and the fourth digit would land before the third.
 */
fun formatTimeInput(value: String): String {
    // Every non-digit, including a typed colon, is dropped first, so reformatting "09:30" gives
    // "09:30" again; a fifth digit is discarded.
    val digits = value.filter(Char::isDigit).take(4)
    // With fewer than four digits, no colon is added ("093" stays "093"). The digits are not
    // range-checked, so "2575" becomes "25:75".
    return if (digits.length > 3) digits.substring(0, 2) + ":" + digits.substring(2) else digits
}

fun openExternalUrl(context: Context, url: String) {
    // The URL goes to the system's ACTION_VIEW; if no app can handle it, startActivity throws
    // ActivityNotFoundException, which is not caught here.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun openAppNotificationSettings(context: Context) {
    // Opens the system notification settings of this app, named by its package.
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

fun openAppBatterySettings(context: Context) {
    // Passes this app's package as a "package:" URI, so the system shows the battery-optimisation
    // exemption prompt for this app.
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * Pushes the current tab onto the history when the tab changes, and always goes back to the list
 * of the "more" tab.
 */
fun mainShellSelectTab(moreScreen: MutableState<String>, tab: MutableState<String>, history: MutableState<List<String>>, key: String) {
    // Selecting the current tab again adds nothing to history; going from "a" to "b" appends "a".
    if (tab.value != key) {
        // A new list is assigned rather than changing the old one in place, so Compose sees the
        // change.
        history.value = history.value + tab.value
        tab.value = key
    }
    // This runs on every call, reselects included.
    moreScreen.value = ""
}

fun setConfirmExit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun setMoreScreen(state: MutableState<String>, value: String) {
    state.value = value
}
