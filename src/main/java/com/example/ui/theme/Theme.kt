package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource

@Composable
fun MyApplicationTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // Assign these globals before building the scheme below, which reads them. Code reading them
    // before this theme composes sees the initial values.
    CrimsonRed = colorResource(id = com.example.R.color.primary_color) 
    DarkGreyBg = colorResource(id = com.example.R.color.card_color) 
    CardGrey = colorResource(id = com.example.R.color.card_color) 
    MetallicGold = colorResource(id = com.example.R.color.gold_color) 
    DarkerSlate = colorResource(id = com.example.R.color.background_color) 
    // Secondary and surface both come from card_color.
    val colorScheme = darkColorScheme(primary = CrimsonRed, onPrimary = PureWhite, secondary = CardGrey, onSecondary = PureWhite, tertiary = MetallicGold, background = DarkerSlate, onBackground = PureWhite, surface = DarkGreyBg, onSurface = PureWhite)
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
