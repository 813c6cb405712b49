/*
 * Defines the app's own set of icon names and maps each one to a Material ImageVector. UI code
 * refers to icons by AppGlyph value, as AboutAction does, and calls vector() to get the image to
 * draw. Several glyph names differ from the Material icon they map to.
 */
package com.zaldero.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Bathtub
import androidx.compose.material.icons.filled.Bed
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocalFlorist
import androidx.compose.material.icons.filled.LocalLaundryService
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The 39 entries each have exactly one branch in vector(). That when is an expression with no
 * else, so adding an entry without a branch there fails to compile.
 */
enum class AppGlyph {
    SEARCH, TRASH, TIMER, PLAY, PAUSE, CLOSE, RIGHT, LEFT, PLUS, CHECK, HOME, ROOMS, CHART, STAR,
    ENERGY, TROPHY, CALENDAR, BULB, CLEAN, BED, SOFA, FRIDGE, WASHER, PLANT, BATH, BOX, LAYERS,
    SETTINGS, BELL, LOCK, INFO, MAIL, SORT, PROFILE, LANGUAGE, HISTORY, DIAMOND, MORE, SAVE
}

/** The Material icon drawn for each glyph. */
fun AppGlyph.vector(): ImageVector = when (this) {
    AppGlyph.SEARCH -> Icons.Filled.Search
    // TRASH is drawn with the Delete icon; glyph names need not match Material names.
    AppGlyph.TRASH -> Icons.Filled.Delete
    AppGlyph.TIMER -> Icons.Filled.Timer
    AppGlyph.PLAY -> Icons.Filled.PlayArrow
    AppGlyph.PAUSE -> Icons.Filled.Pause
    AppGlyph.CLOSE -> Icons.Filled.Close
    // Auto-mirrored icons flip in right-to-left layouts, so there RIGHT draws pointing left,
    // toward the end of the reading direction.
    AppGlyph.RIGHT -> Icons.AutoMirrored.Filled.KeyboardArrowRight
    // Likewise LEFT draws pointing right under a right-to-left layout direction.
    AppGlyph.LEFT -> Icons.AutoMirrored.Filled.KeyboardArrowLeft
    AppGlyph.PLUS -> Icons.Filled.Add
    AppGlyph.CHECK -> Icons.Filled.Check
    AppGlyph.HOME -> Icons.Filled.Home
    AppGlyph.ROOMS -> Icons.Filled.MeetingRoom
    AppGlyph.CHART -> Icons.Filled.BarChart
    AppGlyph.STAR -> Icons.Filled.Star
    // ENERGY is drawn as the Bolt icon.
    AppGlyph.ENERGY -> Icons.Filled.Bolt
    // TROPHY maps to EmojiEvents, the trophy-shaped icon.
    AppGlyph.TROPHY -> Icons.Filled.EmojiEvents
    AppGlyph.CALENDAR -> Icons.Filled.CalendarMonth
    AppGlyph.BULB -> Icons.Filled.Lightbulb
    AppGlyph.CLEAN -> Icons.Filled.CleaningServices
    AppGlyph.BED -> Icons.Filled.Bed
    // SOFA is drawn with the Chair icon.
    AppGlyph.SOFA -> Icons.Filled.Chair
    // FRIDGE maps to the Kitchen icon.
    AppGlyph.FRIDGE -> Icons.Filled.Kitchen
    AppGlyph.WASHER -> Icons.Filled.LocalLaundryService
    AppGlyph.PLANT -> Icons.Filled.LocalFlorist
    AppGlyph.BATH -> Icons.Filled.Bathtub
    // BOX maps to Inventory2.
    AppGlyph.BOX -> Icons.Filled.Inventory2
    AppGlyph.LAYERS -> Icons.Filled.Layers
    AppGlyph.SETTINGS -> Icons.Filled.Settings
    // BELL maps to the Notifications icon.
    AppGlyph.BELL -> Icons.Filled.Notifications
    AppGlyph.LOCK -> Icons.Filled.Lock
    AppGlyph.INFO -> Icons.Filled.Info
    AppGlyph.MAIL -> Icons.Filled.Mail
    // Sort is auto-mirrored too, so its lines flip in right-to-left layouts.
    AppGlyph.SORT -> Icons.AutoMirrored.Filled.Sort
    // PROFILE is drawn as the Person icon.
    AppGlyph.PROFILE -> Icons.Filled.Person
    AppGlyph.LANGUAGE -> Icons.Filled.Language
    AppGlyph.HISTORY -> Icons.Filled.History
    AppGlyph.DIAMOND -> Icons.Filled.Diamond
    // MORE is the vertical three-dot overflow icon, MoreVert.
    AppGlyph.MORE -> Icons.Filled.MoreVert
    AppGlyph.SAVE -> Icons.Filled.Save
}
