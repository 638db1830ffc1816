/*
 * Builds the Material 3 dark color scheme from resource colors and wraps the given content in it.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.example.R

@Composable
fun MyApplicationTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // Each composition reassigns the shared palette vars, so other code reading them sees resource
    // colors only after this runs.
    CrimsonRed = colorResource(id = R.color.primary_color) 
    DarkGreyBg = colorResource(id = R.color.card_color) 
    CardGrey = colorResource(id = R.color.card_color) 
    MetallicGold = colorResource(id = R.color.gold_color) 
    DarkerSlate = colorResource(id = R.color.background_color) 
    // Surface and secondary both use the card resource, and all the on-colors are white.
    val colorScheme = darkColorScheme(primary = CrimsonRed, onPrimary = PureWhite, secondary = CardGrey, onSecondary = PureWhite, tertiary = MetallicGold, background = DarkerSlate, onBackground = PureWhite, surface = DarkGreyBg, onSurface = PureWhite)
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
