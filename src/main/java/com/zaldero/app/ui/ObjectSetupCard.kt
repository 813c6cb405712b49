/*
 * Builds a rounded, shadowed setup card with a banner illustration on top and, below it, a padded
 * section holding a decorative header row and ObjectNameField. The gradient, border and icon tile
 * colours switch on homelyDark. The card keeps no state of its own: name, update and enabled go
 * straight to ObjectNameField, so the caller owns the text and decides when editing is allowed.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R

@Composable
fun ObjectSetupCard(name: String, update: (String) -> Unit, enabled: Boolean) {
    // Read once here so the gradient, border and icon tile all follow the same light or dark
    // choice.
    val dark = homelyDark
    val shape = RoundedCornerShape(28.dp)
    // With no start or end given, linearGradient spreads these three stops diagonally from
    // top-left to bottom-right.
    val bg = if (dark) listOf(Color(0xFF393342), Color(0xFF283C39), Color(0xFF453047)) else listOf(Color(0xFFFFF8EA), Color(0xFFEAF8F0), Color(0xFFFFEEF3))
    // Shadow comes first and uses the same shape. Clip precedes background and border, so the
    // gradient and the full-width banner are cut to the 28dp corners.
    Column(
        Modifier
            .fillMaxWidth()
            .shadow(8.dp, shape, ambientColor = purple.copy(alpha = .12f), spotColor = purple.copy(alpha = .12f))
            .clip(shape)
            .background(Brush.linearGradient(bg))
            .border(1.dp, if (dark) Color(0xFF786582) else Color.White, shape),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The storybook home illustration sits as the card's top banner.
        Image(
            painterResource(R.drawable.onboarding_storybook_home), null,
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.5f),
            contentScale = ContentScale.Fit
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Box(Modifier.size(36.dp).background(if (dark) Color(0xFF594664) else Color(0xFFEBDCF8), RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { AppIcon(AppGlyph.HOME, null, Modifier.size(21.dp), MaterialTheme.colorScheme.primary) }
                    // Four 9dp dots with 6dp gaps span 4·9 + 3·6 = 54dp, and their colours stay
                    // the same in dark mode.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { listOf(Color(0xFFB8A0DF), Color(0xFF8EC5AE), Color(0xFFF0BD87), Color(0xFFE9A7BF)).forEach { Box(Modifier.size(9.dp).background(it, CircleShape)) } }
                }
                // The inputs pass through unchanged, and the card itself never calls update.
                ObjectNameField(name, update, enabled)
            }
    }
}
