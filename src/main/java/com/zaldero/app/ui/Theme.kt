/*
 * Builds the app's Material 3 theme for Compose from three parts: a typography made once from two
 * font resources, a light or dark color scheme picked from a theme string, and a default content
 * color. TidyTheme works out dark mode, builds the matching scheme and wraps the content in
 * MaterialTheme. After each composition it passes the window, the view and the scheme's background
 * to configureHomelySystemBars. The top-level color getters read whichever MaterialTheme encloses
 * the caller, so inside TidyTheme they follow its current scheme.
 */
package com.zaldero.app.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zaldero.app.R

/**
 * Evaluated once when the file loads. Each style copies the Material 3 default, so any property
 * not named keeps its default, such as line height for the three headline styles.
 */
private val HomelyTypography = run {
    val base = Typography()
    // Only Normal and SemiBold faces are registered. Styles that ask for Bold or Medium are
    // resolved by Compose's font matching against these two faces.
    val homelyFont = FontFamily(
        Font(R.font.inter_regular, FontWeight.Normal),
        Font(R.font.inter_semibold, FontWeight.SemiBold)
    )

    // labelMedium and labelSmall keep their default sizes; only their font family and weight
    // change.
    base.copy(
        headlineLarge = base.headlineLarge.copy(fontSize = 34.sp, fontWeight = FontWeight.Bold, fontFamily = homelyFont, letterSpacing = (-0.6).sp),
        headlineMedium = base.headlineMedium.copy(fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = homelyFont, letterSpacing = 0.sp),
        headlineSmall = base.headlineSmall.copy(fontSize = 26.sp, fontWeight = FontWeight.Bold, fontFamily = homelyFont, letterSpacing = 0.sp),
        titleLarge = base.titleLarge.copy(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold, fontFamily = homelyFont),
        titleMedium = base.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = homelyFont, lineHeight = 25.sp),
        titleSmall = base.titleSmall.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = homelyFont, lineHeight = 22.sp),
        bodyLarge = base.bodyLarge.copy(fontSize = 17.sp, lineHeight = 26.sp, fontWeight = FontWeight.Medium, fontFamily = homelyFont, letterSpacing = 0.1.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 15.sp, lineHeight = 23.sp, fontWeight = FontWeight.Normal, fontFamily = homelyFont),
        bodySmall = base.bodySmall.copy(fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal, fontFamily = homelyFont),
        labelLarge = base.labelLarge.copy(fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold, fontFamily = homelyFont),
        labelMedium = base.labelMedium.copy(fontFamily = homelyFont, fontWeight = FontWeight.Bold),
        labelSmall = base.labelSmall.copy(fontFamily = homelyFont, fontWeight = FontWeight.Bold)
    )
}

val purple @Composable get() = MaterialTheme.colorScheme.primary
val lilac @Composable get() = MaterialTheme.colorScheme.primaryContainer
val muted @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
val background @Composable get() = MaterialTheme.colorScheme.background
val mint @Composable get() = MaterialTheme.colorScheme.tertiary

@Composable
fun TidyTheme(
    theme: String? = "system",
    content: @Composable () -> Unit
) {
    // Any value other than "dark" or "light" follows the device setting, including null and the
    // default "system".
    val dark = when (theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // The view is captured here so the SideEffect below can reach the hosting view and its
    // context.
    val view = LocalView.current
    // The scheme is rebuilt on every recomposition. Any roles not listed take the builder's
    // Material 3 defaults.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = Color(0xFFCB96FF), onPrimary = Color(0xFF321346),
            primaryContainer = Color(0xFF412557), onPrimaryContainer = Color(0xFFF5E9FF),
            tertiary = Color(0xFFA5DDBB),
            background = Color(0xFF100C1B), onBackground = Color(0xFFFAF5FF),
            surface = Color(0xFF251A34), onSurface = Color(0xFFFAF5FF),
            surfaceVariant = Color(0xFF3C2950), onSurfaceVariant = Color(0xFFCCC0DA),
            outline = Color(0xFFA27FBD), outlineVariant = Color(0xFF5B3B74),
            surfaceContainer = Color(0xFF2C1D3D),
            surfaceContainerHigh = Color(0xFF382449),
            surfaceContainerHighest = Color(0xFF49305D)
        )
    } else {
        lightColorScheme(
            primary = Color(0xFF8040B0), onPrimary = Color.White,
            primaryContainer = Color(0xFFECDAFA), onPrimaryContainer = Color(0xFF573672),
            tertiary = Color(0xFF39815C),
            background = Color(0xFFF8F5FC), onBackground = Color(0xFF2F2639),
            surface = Color.White, onSurface = Color(0xFF2F2639),
            surfaceVariant = Color(0xFFF0E8F6), onSurfaceVariant = Color(0xFF72647E),
            outline = Color(0xFF9B87AD), outlineVariant = Color(0xFFE1D6EB),
            surfaceContainer = Color(0xFFF5EFFA),
            surfaceContainerHigh = Color(0xFFEFE5F6),
            surfaceContainerHighest = Color(0xFFE8DBF1)
        )
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = HomelyTypography
    ) {
        // The background is read inside MaterialTheme so it comes from the chosen scheme. It is
        // captured before the SideEffect because that block is not composable and cannot read the
        // theme itself.
        val background = MaterialTheme.colorScheme.background
        // SideEffect runs after every successful composition, so the system bars are configured
        // again whenever the theme changes.
        SideEffect {
            // When the view's context is not an Activity itself, the cast yields null and no bars
            // are configured.
            val activity = view.context as? Activity
            activity?.window?.let { configureHomelySystemBars(it, view, background) }
        }

        // Text and icons that set no color of their own draw in onSurface, in both light and dark
        // schemes.
        CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
            content()
        }
    }
}
