/*
 * Hosts the Compose UI and connects it to system screens whose results go to the shared view
 * model. Four result launchers are registered as property initializers, because the
 * activity-result API requires registration before the activity reaches STARTED. They cover the
 * backup folder picker, the notification permission prompt, the export file creator and the import
 * file opener. Each callback only runs after a launch from the UI, which happens after onCreate
 * has assigned the model. Notification permission is held as Compose state, refreshed on resume
 * and after the prompt, and the secure-screen window flag follows the stored preference.
 */
package com.zaldero.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zaldero.app.reminders.Reminders
import com.zaldero.app.ui.TidyApp
import com.zaldero.app.ui.TidyTheme
import java.time.LocalDate

class MainActivity : AppCompatActivity() {

    internal lateinit var model: TidyViewModel
    internal var notificationsAllowed by mutableStateOf(false)
        private set

    internal val backupFolder =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            if (uri != null) {
                try {
                    // A persistable grant keeps the folder reachable after restarts; a provider
                    // that refuses it throws, and the model is told of the error instead of
                    // receiving the uri.
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    model.backupFolder(uri)
                } catch (_: SecurityException) {
                    model.backupPermissionError()
                }
            }
        }

    internal val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationsAllowed = Reminders.allowed(this)
            if (granted && notificationsAllowed) {
                model.reschedule()
            }
        }

    internal val exportFile =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
            if (uri != null) {
                model.exportBackup { json ->
                    requireNotNull(contentResolver.openOutputStream(uri, "wt")).use {
                        it.write(json.toByteArray())
                    }
                }
            }
        }

    internal val importFile =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // The model receives an opener lambda, so it decides when the stream is opened.
                model.importBackup { contentResolver.openInputStream(uri) }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        model = ViewModelProvider(this)[TidyViewModel::class.java]
        setContent {
            val state by model.state.collectAsStateWithLifecycle()
            // SideEffect runs after every successful composition, so the window flag tracks
            // preference changes. The mask limits setFlags to FLAG_SECURE, leaving other flags
            // untouched, and a value of 0 clears it.
            SideEffect {
                val flags = WindowManager.LayoutParams.FLAG_SECURE
                window.setFlags(
                    if (state.preferences.secureScreen) flags else 0,
                    flags,
                )
            }
            TidyTheme(theme = state.preferences.theme) {
                TidyApp(
                    model = model,
                    notificationsAllowed = notificationsAllowed,
                    onRequestNotificationPermission = {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            openNotificationSettings()
                        }
                    },
                    onOpenNotificationSettings = ::openNotificationSettings,
                    onExportBackup = {
                        exportFile.launch("homely-backup-${LocalDate.now()}.json")
                    },
                    onImportBackup = {
                        importFile.launch(
                            arrayOf("application/json", "text/plain", "application/octet-stream"),
                        )
                    },
                    onChooseBackupFolder = { backupFolder.launch(null) },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rereading on every resume picks up permission changes made in system settings while the
        // app was in the background.
        notificationsAllowed = Reminders.allowed(this)
        if (::model.isInitialized) {
            model.reschedule()
        }
    }

    /**
     * Opens this app's own notification settings page, chosen by package name.
     */
    internal fun openNotificationSettings() {
        startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
        )
    }
}
