/*
 * Shared Compose palette: fixed vals, plus vars that the theme overwrites from color resources.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryRed = Color(0xFFFF3B30)

val DarkScrim = Color(0x99000000)

val AmberYellow = Color(0xFFFFC107)

val SoftGrey = Color(0xFFCCCCCC)

val PureWhite = Color(0xFFFFFFFF)

/**
 * These starting values hold only until MyApplicationTheme first composes.
 */
var DarkGreyBg = Color(0xFF141414)

var CardGrey = Color(0xFF141414)

var MetallicGold = Color(0xFFEAB308)

var DarkerSlate = Color(0xFF0A0A0A)

var CrimsonRed = Color(0xFFF42452)
