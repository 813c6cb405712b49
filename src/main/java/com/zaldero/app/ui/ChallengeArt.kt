/*
 * Picks the drawables and colour sets used to draw challenge cards. ChallengeDailyIcon turns a
 * daily challenge id into a tinted icon on a rounded gradient tile, taking its colours from a
 * ChallengePalette. challengePalette returns one of six rotating palettes when no season is given,
 * or a fixed palette per season. ChallengeSeasonArt shows a cropped photo for each season. The
 * functions share no state and can be called in any order.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.domain.ChallengeSeason

@Composable
fun ChallengeDailyIcon(
    id: String,
    palette: ChallengePalette,
    modifier: Modifier = Modifier
) {
    // Ids are matched exactly and case-sensitively; any other id, including an empty one, falls
    // back to the reset icon.
    val art = when (id) {
        "guests" -> R.drawable.ic_challenge_guests
        "fresh" -> R.drawable.ic_challenge_fresh
        "quick" -> R.drawable.ic_challenge_quick
        "declutter" -> R.drawable.ic_challenge_declutter
        "corners" -> R.drawable.ic_challenge_corners
        else -> R.drawable.ic_challenge_reset
    }
    // One shape value is shared so the gradient fill and the border follow the same rounded
    // corners.
    val shape = RoundedCornerShape(18.dp)

    // Background and border come before padding, so they cover the whole tile while the 10dp inset
    // shrinks only the icon; the gradient runs from palette.end to palette.background.
    Box(
        modifier = modifier
            .background(Brush.linearGradient(listOf(palette.end, palette.background)), shape)
            .border(1.dp, palette.accent.copy(alpha = 0.18f), shape)
            .padding(10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The icon is marked decorative, and the tint repaints it in the palette's accent colour.
        Icon(
            painter = painterResource(art),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            tint = palette.accent
        )
    }
}

/** The six palettes daily challenges cycle through, in index order. */
val primaryChallengePalettes = List(6) { index -> challengePalette(null, index) }

fun challengePalette(season: ChallengeSeason?, index: Int = 0): ChallengePalette {
    // The index counts only when season is null, and mod keeps negative values in 0..5: for
    // example, -1 gives 5 and 7 gives 1, while 0 and 6 fall to the else branch.
    return when (season) {
        // Without a season, cycle through six palettes by index.
        null -> when (index.mod(6)) {
            // The arguments are, in order, background, end, accent and ink.
            1 -> ChallengePalette(Color(0xFFE8F5E8), Color(0xFFF4FAEF), Color(0xFF468151), Color(0xFF294934))
            2 -> ChallengePalette(Color(0xFFF7E8F3), Color(0xFFFFF2F8), Color(0xFFA05286), Color(0xFF56324D))
            3 -> ChallengePalette(Color(0xFFE4F3FC), Color(0xFFF0FAFF), Color(0xFF3B7A9B), Color(0xFF2C4D62))
            4 -> ChallengePalette(Color(0xFFFFEEDC), Color(0xFFFFF8EB), Color(0xFFA36934), Color(0xFF5B402D))
            5 -> ChallengePalette(Color(0xFFEEE7FA), Color(0xFFF9F3FF), Color(0xFF7D56AA), Color(0xFF463460))
            else -> ChallengePalette(Color(0xFFFFEBE9), Color(0xFFFFF5EF), Color(0xFFAE555B), Color(0xFF533035))
        }
        ChallengeSeason.AUTUMN -> ChallengePalette(Color(0xFFFFE8CD), Color(0xFFFAD7BF), Color(0xFFAF542C), Color(0xFF513525))
        ChallengeSeason.WINTER -> ChallengePalette(Color(0xFFEBF7F3), Color(0xFFDAE9F6), Color(0xFF37657B), Color(0xFF203E4A))
        ChallengeSeason.SPRING -> ChallengePalette(Color(0xFFF9EDF7), Color(0xFFE9E3FA), Color(0xFF885579), Color(0xFF4D3855))
        ChallengeSeason.SUMMER -> ChallengePalette(Color(0xFFFFF6CD), Color(0xFFDBF4ED), Color(0xFF317A70), Color(0xFF214B45))
    }
}

@Composable
fun ChallengeSeasonArt(season: ChallengeSeason, modifier: Modifier = Modifier) {
    // With no else branch, a new ChallengeSeason entry will not compile until it gets a case here
    // and in challengePalette.
    val photo = when (season) {
        ChallengeSeason.AUTUMN -> R.drawable.challenge_autumn_photo
        ChallengeSeason.WINTER -> R.drawable.challenge_winter_photo
        ChallengeSeason.SPRING -> R.drawable.challenge_spring_photo
        ChallengeSeason.SUMMER -> R.drawable.challenge_summer_photo
    }

    // Crop fills the given bounds while keeping the photo's aspect ratio and trims whatever
    // overflows.
    Image(
        painter = painterResource(photo),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop
    )
}
