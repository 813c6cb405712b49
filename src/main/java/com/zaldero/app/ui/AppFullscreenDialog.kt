/*
 * Hosts composable content in a full-screen, edge-to-edge dialog and colors its window and system
 * bars from the theme background. The dialog finds its own window through the view's
 * DialogWindowProvider parent and hands it to configureHomelySystemBars after composition.
 */
package com.zaldero.app.ui

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun AppFullscreenDialog(
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    // Turning off platform default width lets the dialog fill the screen, and
    // decorFitsSystemWindows false lets content draw beneath the bars.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        val view = LocalView.current
        // If the parent is not a DialogWindowProvider, dialogWindow is null and bar styling is
        // skipped.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        val background = MaterialTheme.colorScheme.background
        // SideEffect reruns after each successful recomposition, so a changed background color is
        // reapplied.
        SideEffect {
            dialogWindow?.let { configureHomelySystemBars(it, view, background) }
        }
        content()
    }
}

fun configureHomelySystemBars(window: Window, view: View, background: Color) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.setBackgroundDrawable(ColorDrawable(background.toArgb()))
    window.statusBarColor = android.graphics.Color.TRANSPARENT
    window.navigationBarColor = android.graphics.Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
    val controller = WindowCompat.getInsetsController(window, view)
    // Example: white has luminance 1.0 and gets dark icons; black at 0.0 keeps light icons.
    val useDarkIcons = background.luminance() >= 0.3f
    controller.isAppearanceLightStatusBars = useDarkIcons
    controller.isAppearanceLightNavigationBars = useDarkIcons
}
