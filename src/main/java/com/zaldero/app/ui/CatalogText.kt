/*
 * Turns domain values into what the screens show: catalog keys into localized task titles, rooms
 * and cleaning statuses into names, labels and colors, epoch days into dates, and names into
 * glyphs. taskTitle and roomName choose between text the user stored and localized resource text,
 * passing to catalogTitle or roomTypeName for the localized case. conditionLabel and
 * conditionColor map the same status values, and ConditionBadge draws both from one status so
 * label and tint stay in step. The composable helpers read string resources or the current
 * configuration, so they only run inside composition; roomColor and searchIcon are plain functions
 * callable anywhere.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.CleaningStatus
import com.zaldero.app.domain.TidyRoom
import com.zaldero.app.domain.roomIcons
import com.zaldero.app.domain.taskTemplates
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Resolves a catalog key to its string resource through stringResource, so it must be called from
 * a composable. Keys match exactly, case included, and an unknown key throws IllegalStateException
 * through error() instead of falling back to any text. taskTitle only calls this when the id is
 * found in taskTemplates, so a key added to taskTemplates without a branch here makes showing that
 * task throw.
 */
@Composable
fun catalogTitle(key: String): String = stringResource(
    when (key) {
        "table" -> R.string.catalog_table
        "fridge" -> R.string.catalog_fridge
        "sofa" -> R.string.catalog_sofa
        "desk" -> R.string.catalog_desk
        "cot" -> R.string.catalog_cot
        "drawers" -> R.string.catalog_drawers
        "shoes" -> R.string.catalog_shoes
        "soft_toys" -> R.string.catalog_soft_toys
        "trash" -> R.string.catalog_trash
        "leaves" -> R.string.catalog_leaves
        "windowsills" -> R.string.catalog_windowsills
        "weeds" -> R.string.catalog_weeds
        "toilet" -> R.string.catalog_toilet
        "shower" -> R.string.catalog_shower
        "switches" -> R.string.catalog_switches
        "chairs" -> R.string.catalog_chairs
        "vacuum" -> R.string.catalog_vacuum
        "tvscreen" -> R.string.catalog_tvscreen
        "keyboard" -> R.string.catalog_keyboard
        "mouse" -> R.string.catalog_mouse
        "monitor" -> R.string.catalog_monitor
        "remote" -> R.string.catalog_remote
        "keys" -> R.string.catalog_keys
        "handles" -> R.string.catalog_handles
        "recycle" -> R.string.catalog_recycle
        "donations" -> R.string.catalog_donations
        "tools" -> R.string.catalog_tools
        "umbrellas" -> R.string.catalog_umbrellas
        "mop" -> R.string.catalog_mop
        "iron" -> R.string.catalog_iron
        "sink" -> R.string.catalog_sink
        "stove" -> R.string.catalog_stove
        "microwave" -> R.string.catalog_microwave
        "pots" -> R.string.catalog_pots
        "bed" -> R.string.catalog_bed
        "changing_table" -> R.string.catalog_changing_table
        "lamps" -> R.string.catalog_lamps
        "clothes" -> R.string.catalog_clothes
        "washer" -> R.string.catalog_washer
        "dryer" -> R.string.catalog_dryer
        "shoe_rack" -> R.string.catalog_shoe_rack
        "aquarium_glass" -> R.string.catalog_aquarium_glass
        "bath_products" -> R.string.catalog_bath_products
        "car_interior" -> R.string.catalog_car_interior
        "bin_wash" -> R.string.catalog_bin_wash
        "mattress" -> R.string.catalog_mattress
        "mirror" -> R.string.catalog_mirror
        "toilet_brush" -> R.string.catalog_toilet_brush
        "stroller" -> R.string.catalog_stroller
        "feeding_mat" -> R.string.catalog_feeding_mat
        "bowls" -> R.string.catalog_bowls
        "drying_rack" -> R.string.catalog_drying_rack
        "washer_drawer" -> R.string.catalog_washer_drawer
        "dishwasher" -> R.string.catalog_dishwasher
        "printer" -> R.string.catalog_printer
        "food_expiry" -> R.string.catalog_food_expiry
        "rug" -> R.string.catalog_rug
        "curtains" -> R.string.catalog_curtains
        "laundry_sort" -> R.string.catalog_laundry_sort
        "doormat" -> R.string.catalog_doormat
        "bed_frame" -> R.string.catalog_bed_frame
        "nightstand" -> R.string.catalog_nightstand
        "books" -> R.string.catalog_books
        "coat_rack" -> R.string.catalog_coat_rack
        "tiles" -> R.string.catalog_tiles
        "bags" -> R.string.catalog_bags
        "hangers" -> R.string.catalog_hangers
        "washing_basket" -> R.string.catalog_washing_basket
        "frames" -> R.string.catalog_frames
        "sheets" -> R.string.catalog_sheets
        "kettle" -> R.string.catalog_kettle
        "toaster" -> R.string.catalog_toaster
        "plant_leaves" -> R.string.catalog_plant_leaves
        "compost" -> R.string.catalog_compost
        "lawn" -> R.string.catalog_lawn
        "paths" -> R.string.catalog_paths
        "tablecloth" -> R.string.catalog_tablecloth
        "hood" -> R.string.catalog_hood
        "children_books" -> R.string.catalog_children_books
        "garden_tools" -> R.string.catalog_garden_tools
        "counter" -> R.string.catalog_counter
        "drain" -> R.string.catalog_drain
        "fold" -> R.string.catalog_fold
        "under_furniture" -> R.string.catalog_under_furniture
        "grout" -> R.string.catalog_grout
        "bath_mat" -> R.string.catalog_bath_mat
        "dryer_filter" -> R.string.catalog_dryer_filter
        "towels" -> R.string.catalog_towels
        "oven" -> R.string.catalog_oven
        "backsplash" -> R.string.catalog_backsplash
        "shower_screen" -> R.string.catalog_shower_screen
        "spent_flowers" -> R.string.catalog_spent_flowers
        "flowerbeds" -> R.string.catalog_flowerbeds
        "shower_head" -> R.string.catalog_shower_head
        "window" -> R.string.catalog_window
        "garage_cabinets" -> R.string.catalog_garage_cabinets
        "pantry" -> R.string.catalog_pantry
        "mattress_turn" -> R.string.catalog_mattress_turn
        "washer_seal" -> R.string.catalog_washer_seal
        "play_mat" -> R.string.catalog_play_mat
        "bikes" -> R.string.catalog_bikes
        "storage_boxes" -> R.string.catalog_storage_boxes
        "pillows" -> R.string.catalog_pillows
        "blankets" -> R.string.catalog_blankets
        "cables" -> R.string.catalog_cables
        "prune" -> R.string.catalog_prune
        "hedge" -> R.string.catalog_hedge
        "gate" -> R.string.catalog_gate
        "air_room" -> R.string.catalog_air_room
        "pet_food_check" -> R.string.catalog_pet_food_check
        "pet_brushes" -> R.string.catalog_pet_brushes
        "food_container" -> R.string.catalog_food_container
        "garden_cushions" -> R.string.catalog_garden_cushions
        "bird_feeder" -> R.string.catalog_bird_feeder
        "water" -> R.string.catalog_water
        "patio" -> R.string.catalog_patio
        "baseboards" -> R.string.catalog_baseboards
        "fence" -> R.string.catalog_fence
        "vents" -> R.string.catalog_vents
        "radiators" -> R.string.catalog_radiators
        "dishes" -> R.string.catalog_dishes
        "litter" -> R.string.catalog_litter
        "garage_door" -> R.string.catalog_garage_door
        "sweep" -> R.string.catalog_sweep
        "sponges" -> R.string.catalog_sponges
        "hoses" -> R.string.catalog_hoses
        "cobwebs" -> R.string.catalog_cobwebs
        "cutlery" -> R.string.catalog_cutlery
        "dust" -> R.string.catalog_dust
        "kitchen_fronts" -> R.string.catalog_kitchen_fronts
        "papers" -> R.string.catalog_papers
        "cage_tray" -> R.string.catalog_cage_tray
        "pet_hair" -> R.string.catalog_pet_hair
        "dish_rack" -> R.string.catalog_dish_rack
        "wash_toys" -> R.string.catalog_wash_toys
        "cushions" -> R.string.catalog_cushions
        "ironing_board" -> R.string.catalog_ironing_board
        "kitchen_towels" -> R.string.catalog_kitchen_towels
        "leashes" -> R.string.catalog_leashes
        "garden_storage" -> R.string.catalog_garden_storage
        "garden_toys" -> R.string.catalog_garden_toys
        "sports_gear" -> R.string.catalog_sports_gear
        "accessories" -> R.string.catalog_accessories
        "doors" -> R.string.catalog_doors
        "laundry_supplies" -> R.string.catalog_laundry_supplies
        "pet_bed" -> R.string.catalog_pet_bed
        "pet_cage" -> R.string.catalog_pet_cage
        "pet_toys" -> R.string.catalog_pet_toys
        "pet_carrier" -> R.string.catalog_pet_carrier
        "art_supplies" -> R.string.catalog_art_supplies
        "pet_corner" -> R.string.catalog_pet_corner
        "pet_blankets" -> R.string.catalog_pet_blankets
        "pet_stains" -> R.string.catalog_pet_stains
        "pet_storage" -> R.string.catalog_pet_storage
        "pet_steps" -> R.string.catalog_pet_steps
        "pet_towels" -> R.string.catalog_pet_towels
        "outdoor_lights" -> R.string.catalog_outdoor_lights
        "watering_can" -> R.string.catalog_watering_can
        "pet_scratcher" -> R.string.catalog_pet_scratcher
        "water_fountain" -> R.string.catalog_water_fountain
        "sideboard" -> R.string.catalog_sideboard
        "garden_trash" -> R.string.catalog_garden_trash
        "cupboards" -> R.string.catalog_cupboards
        "seasonal_clothes" -> R.string.catalog_seasonal_clothes
        "officechair" -> R.string.catalog_officechair
        "sort_clothes" -> R.string.catalog_sort_clothes
        "outdoor" -> R.string.catalog_outdoor
        "freezer" -> R.string.catalog_freezer
        "toys" -> R.string.catalog_toys
        "wash" -> R.string.catalog_wash
        "files" -> R.string.catalog_files
        "parking_floor" -> R.string.catalog_parking_floor
        "declutter" -> R.string.catalog_declutter
        "workbench" -> R.string.catalog_workbench
        "placemats" -> R.string.catalog_placemats
        "shelves" -> R.string.catalog_shelves
        else -> error("Unknown task template")
    }
)

/**
 * Custom tasks keep the title the user typed; a built-in task whose id is a catalog key shows the
 * localized catalog title, any other one its stored title.
 */
@Composable
fun taskTitle(id: String, title: String, custom: Boolean): String =
    if (!custom && id in taskTemplates) catalogTitle(id) else title

/** Custom rooms keep their own name; preset rooms show the localized name of their type. */
@Composable
fun roomName(room: TidyRoom): String = if (room.custom) room.name else roomTypeName(room.icon)

/** A null status means the room or list has no active task. */
@Composable
fun conditionLabel(status: CleaningStatus?): String = stringResource(
    when (status) {
        // The when covers CleaningStatus and null with no else branch, so any new status value
        // must be given a label here before this compiles; conditionColor below has the same
        // constraint.
        CleaningStatus.CAN_WAIT -> R.string.condition_wait
        CleaningStatus.NEW -> R.string.condition_new
        CleaningStatus.SOON -> R.string.condition_soon
        CleaningStatus.DUE -> R.string.condition_due
        CleaningStatus.OVERDUE -> R.string.condition_overdue
        // Null gets its own label rather than sharing one with a status, so a room or list with no
        // active task reads differently from one whose task is NEW or CAN_WAIT.
        null -> R.string.condition_empty
    }
)

/**
 * Folds the five statuses and null into four tones, so the color alone does not identify a status;
 * only the label from conditionLabel does.
 */
@Composable
fun conditionColor(status: CleaningStatus?): Color = when (status) {
    // OVERDUE is the only status that gets the risk tone.
    CleaningStatus.OVERDUE -> risk
    // DUE and SOON share purple, so a badge for a task due now and one due soon differ only in
    // their text.
    CleaningStatus.DUE, CleaningStatus.SOON -> purple
    // A NEW task and one that CAN_WAIT share mint, the same tone for a fresh task and one with
    // time to spare.
    CleaningStatus.NEW, CleaningStatus.CAN_WAIT -> mint
    // Muted marks the no-task case, matching the empty label from conditionLabel.
    null -> muted
}

/**
 * Shows a status as a small rounded pill whose label and color both come from the status passed
 * in, including null for no active task.
 */
@Composable
fun ConditionBadge(status: CleaningStatus?) {
    // Read once and used twice: a 12% alpha copy fills the pill and the full color draws the text,
    // so the fill is always a faint tint of the text color.
    val color = conditionColor(status)
    // Modifier order matters here: background comes before padding, so the rounded fill also
    // covers the padding, leaving the text 10dp in from the sides and 4dp from the top and bottom
    // of the fill.
    Text(
        conditionLabel(status),
        Modifier.background(color.copy(alpha = .12f), RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** day is an epoch day, shown as a medium date in the first configured locale. */
@Composable
fun formatPlannedDate(day: Long): String = LocalDate.ofEpochDay(day).format(
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(LocalConfiguration.current.locales[0])
)

/** The room's type illustration on a lilac tile; emblem is the room icon. */
@Composable
fun RoomEmblem(emblem: String, modifier: Modifier = Modifier) {
    // The Box gets its size only from the caller's modifier, because a matchParentSize child does
    // not count toward the Box's own measured size; callers have to give the emblem a size, or the
    // tile and its lilac fill may measure as empty.
    Box(modifier.background(lilac)) {
        // matchParentSize stretches the illustration to the Box after the Box is measured, so the
        // drawing always fills the same area as the lilac tile.
        RoomIllustration(emblem, Modifier.matchParentSize())
    }
}

/** Each room type keeps one tint from a small palette, in roomIcons order. */
fun roomColor(icon: String): Color = listOf(
    Color(0xFF9854D9), Color(0xFF38785F), Color(0xFF93601F), Color(0xFF3F6FB5), Color(0xFFAD5149),
)[roomIcons.indexOf(icon).coerceAtLeast(0) % 5]

/** Picks a glyph from words in a room or task name; anything else gets the cleaning glyph. */
fun searchIcon(name: String): AppGlyph = name.lowercase().let { text ->
    when {
        // Tests run top to bottom and the first match wins, on substrings of the lowercased name:
        // "Bedroom" contains "bed" and gets BED, and "Flowerbeds" also contains "bed", so it gets
        // BED here before the plant words are ever checked.
        listOf("bed", "sheet", "pillow").any { it in text } -> AppGlyph.BED
        // "Dishwasher" contains "dish" and is caught here as FRIDGE before the "wash" test two
        // lines down; likewise "Kitchen sink" stops here before the "sink" test for BATH.
        listOf("kitchen", "fridge", "oven", "stove", "dish").any { it in text } -> AppGlyph.FRIDGE
        // "Bathroom" reaches BATH through the "bath" substring, as long as no word in the earlier
        // tests matched first.
        listOf("bath", "shower", "toilet", "sink").any { it in text } -> AppGlyph.BATH
        // Only names that fell through every word above land here, for example "Washing machine"
        // or "Laundry room".
        listOf("wash", "laundry", "dryer").any { it in text } -> AppGlyph.WASHER
        // "Garden shed" and "Lawn care" land here, but any garden name that also holds an earlier
        // word, such as "bed" or "wash", takes that earlier glyph instead.
        listOf("garden", "plant", "flower", "lawn").any { it in text } -> AppGlyph.PLANT
        // "Living room" and "Sofa cushions" map to SOFA, but "Cushion covers to wash" reaches
        // WASHER first because that test runs earlier.
        listOf("living", "sofa", "cushion").any { it in text } -> AppGlyph.SOFA
        // Checked last among the keyword groups, so "Garden house" becomes PLANT while "Home
        // office" or "Greenhouse" gets HOME; a name that matches nothing, including an empty name,
        // falls through to CLEAN.
        listOf("home", "house").any { it in text } -> AppGlyph.HOME
        else -> AppGlyph.CLEAN
    }
}
