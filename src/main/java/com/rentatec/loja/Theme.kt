/*
 * Opaque ARGB constants that screens and shared widgets pass directly as colour arguments, so
 * changing one recolours every use.
 */
package com.rentatec.loja

import androidx.compose.ui.graphics.Color

// The app's dark palette. Bg, Green and Orange match the resource colours sp_dark, sp_green and
// sp_orange.
val Bg = Color(0xFF111318)
val Surface2 = Color(0xFF1B212B)
val Orange = Color(0xFFF97316)
val Green = Color(0xFF22C55E)
val Danger = Color(0xFFEF4444)
val TextMain = Color(0xFFF3F4F6)
val TextSoft = Color(0xFFCBD2DC)
val TextMuted = Color(0xFF8A93A3)
