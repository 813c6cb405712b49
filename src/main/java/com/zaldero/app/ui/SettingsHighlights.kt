/*
 * Two tappable settings cards are drawn here: a profile summary and a premium promotion banner.
 * Each one wraps its content in a clickable Surface that uses `open` as the click handler and
 * `enabled` to control whether clicks are accepted. The Surface colour is transparent so that the
 * panel decoration applied by the modifiers shows through. The profile card falls back to string
 * resources when the name is blank or the email is null. The banner sizes its artwork and text
 * from the `compact` flag and the width it is given.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R

@Composable
fun SettingsProfileCard(
    name: String,
    photoPath: String,
    enabled: Boolean,
    premiumActive: Boolean = false,
    accountEmail: String? = null,
    open: () -> Unit
) {
    // ifBlank treats both empty and whitespace-only names as missing, so "  " shows the guest
    // string. The same value feeds both the avatar and the title, so they always agree.
    val displayName = name.ifBlank { stringResource(R.string.profile_guest) }
    // The Surface shape repeats the panel's 28.dp corners so that the pressed indication follows
    // the same rounded outline as the decoration.
    Surface(
        onClick = open,
        modifier = Modifier
            .fillMaxWidth()
            .homelyPanel(shape = RoundedCornerShape(28.dp), highlighted = true),
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        color = Color.Transparent
    ) {
        // The minimum height of 108.dp keeps the card a steady size when the text is short, while
        // taller content can still grow it.
        Row(
            modifier = Modifier
                .heightIn(min = 108.dp)
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ProfileAvatar(photoPath, displayName, Modifier.size(64.dp))
            // weight(1f) gives the text column all the width left after the avatar and the
            // chevron. Long names therefore wrap instead of pushing the chevron out of the row.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(displayName, style = MaterialTheme.typography.titleLarge, fontSize = 22.sp, lineHeight = 28.sp)
                if (premiumActive) {
                    PremiumMemberBadge()
                }
                // Only a null email falls back to the signed-out text, so an empty email string is
                // shown as an empty line.
                Text(
                    accountEmail ?: stringResource(R.string.profile_signed_out),
                    style = MaterialTheme.typography.bodySmall,
                    color = muted
                )
            }
            // The chevron has no content description because the whole Surface carries the click.
            AppIcon(AppGlyph.RIGHT, contentDescription = null, modifier = Modifier.size(22.dp), tint = purple)
        }
    }
}

@Composable
fun SettingsPremiumBanner(
    enabled: Boolean,
    compact: Boolean = false,
    open: () -> Unit
) {
    // Modifier order matters here. The shadow is drawn outside the clip, then the clip confines
    // the gradient and the glow circles to the rounded shape. The border comes last so it sits on
    // top of the fill.
    Surface(
        onClick = open,
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(28.dp),
                ambientColor = Color(0xFF742EB1).copy(alpha = 0.25f),
                spotColor = Color(0xFF742EB1).copy(alpha = 0.25f)
            )
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF392368), Color(0xFF6135A0), Color(0xFF9854BA))))
            .drawBehind {
                // The glow is centred at 14% of the width and 45% of the height, with a radius of
                // 80% of the height. For a 156.dp tall banner that radius is about 124.8.dp. The
                // radial gradient fades to transparent at that radius, so the circle has no hard
                // edge.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(Color(0xFFF6C779).copy(alpha = 0.27f), Color.Transparent),
                        center = Offset(size.width * 0.14f, size.height * 0.45f),
                        radius = size.height * 0.80f
                    ),
                    radius = size.height * 0.80f,
                    center = Offset(size.width * 0.14f, size.height * 0.45f)
                )
                // This circle is centred on the bottom-right corner, so after clipping only its
                // upper-left quarter is visible.
                drawCircle(
                    color = Color(0xFFE8BDFB).copy(alpha = 0.08f),
                    radius = size.height * 0.80f,
                    center = Offset(size.width, size.height)
                )
            }
            .border(1.dp, Color(0xFFEBC3FA).copy(alpha = 0.45f), RoundedCornerShape(28.dp)),
        enabled = enabled,
        shape = RoundedCornerShape(28.dp),
        color = Color.Transparent
    ) {
        BoxWithConstraints {
            val narrow = maxWidth < 340.dp
            // compact takes priority over narrow. A compact banner is 64.dp at any width.
            // Otherwise the art is 84.dp below 340.dp of width, for example at 320.dp, and 104.dp
            // at 340.dp or more.
            val artSize = when {
                compact -> 64.dp
                narrow -> 84.dp
                else -> 104.dp
            }

            Row(
                modifier = Modifier
                    .heightIn(min = if (compact) 96.dp else 156.dp)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Image(
                    painter = painterResource(R.drawable.premium_gem),
                    contentDescription = null,
                    modifier = Modifier.size(artSize),
                    contentScale = ContentScale.Fit
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(R.string.premium_banner_title),
                        color = Color.White,
                        fontSize = if (compact) 17.sp else 20.sp,
                        lineHeight = if (compact) 23.sp else 26.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = stringResource(R.string.premium_banner_subtitle),
                        color = Color.White,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                    if (!compact) {
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White.copy(alpha = 0.15f)
                        ) {
                        }
                    }
                }
                // The chevron appears only in the compact layout.
                if (compact) {
                    AppIcon(AppGlyph.RIGHT, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFF9D995))
                }
            }
        }
    }
}
