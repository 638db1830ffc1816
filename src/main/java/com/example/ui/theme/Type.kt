package com.example.ui.theme

import androidx.compose.material3.Typography

// Material 3 type scale with its default styles
val Typography = Typography()
