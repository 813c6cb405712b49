/*
 * Draws the Premium membership pieces of the UI: a small inline badge, a clickable gradient card
 * that has a compact and a full size, a full-screen detail view, and a one-line limit nudge. All
 * of them are stateless composables that get their behaviour only from their parameters and
 * callbacks. The card and the screen report taps to the caller through lambdas and never navigate
 * themselves. The pill that holds the diamond icon and a label is built separately in the badge,
 * the card and the screen, each time with the same shape and colours but different padding and
 * sizes.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zaldero.app.R

/**
 * Shows a pill-shaped "Premium" label with a diamond icon for use next to other content.
 * RoundedCornerShape(50) means 50 percent corners, so the ends stay fully round at any width. The
 * label text is a literal, not a string resource, so it does not change with the locale.
 * contentColor sets the default colour for the Text, and the icon repeats it as an explicit tint.
 */
@Composable
fun PremiumMemberBadge() {
    Surface(
        shape = RoundedCornerShape(50),
        color = Color(0xFFF4E4BA),
        contentColor = Color(0xFF594022)
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 4.dp)
                .heightIn(min = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            AppIcon(
                glyph = AppGlyph.DIAMOND,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = Color(0xFF594022)
            )
            Text(
                "Premium",
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Builds the tappable Premium promo card, and every tap calls open. When enabled is false the
 * Surface ignores clicks. detailsLabel is passed straight to stringResource, so it must be a
 * string resource id. compact shrinks every size: true gives 24dp corners, 16dp padding, 10dp gaps
 * and a 60dp gem, while false gives 28dp, 22dp, 18dp and 76dp.
 */
@Composable
fun PremiumMembershipCard(
    enabled: Boolean,
    detailsLabel: Int = R.string.premium_member_details,
    compact: Boolean = false,
    open: () -> Unit
) {
    // The same shape object goes to the border and to the Surface, so the outline follows the same
    // rounded corners the content is clipped to.
    val shape = RoundedCornerShape(if (compact) 24.dp else 28.dp)
    // The Surface is transparent so that the Column's gradient is the visible fill. Because the
    // Surface is clipped to the shape, the gradient gets the rounded corners too.
    Surface(
        onClick = open,
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0xFFE4C98F), shape),
        enabled = enabled,
        shape = shape,
        color = Color.Transparent
    ) {
        // linearGradient with no start or end runs across the whole Column, from the top-left
        // corner to the bottom-right, through the three colour stops.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF30244D),
                            Color(0xFF654887),
                            Color(0xFF806297)
                        )
                    )
                )
                .padding(if (compact) 16.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // weight(1f) gives the text column all the width the gem does not use, so long
                // headings wrap instead of pushing the gem off the card.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)
                ) {
                    Text(
                        "HOMELY PREMIUM",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFF3D79F)
                    )
                    Text(
                        stringResource(R.string.premium_member_heading),
                        style = if (compact) {
                            // In compact mode the title style is copied with a fixed 20sp size and
                            // 25sp line height, so the heading stays small no matter what the
                            // theme's titleLarge defines.
                            MaterialTheme.typography.titleLarge.copy(
                                fontSize = 20.sp,
                                lineHeight = 25.sp
                            )
                        } else {
                            MaterialTheme.typography.headlineSmall
                        },
                        fontWeight = FontWeight.SemiBold,
                        color = Color.White
                    )
                }
                Image(
                    painter = painterResource(R.drawable.premium_gem),
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 60.dp else 76.dp)
                )
            }
            // This is the same pill as PremiumMemberBadge but with a localised label, and its
            // padding, minimum height and icon size scale with compact: 8/5dp padding, 26dp height
            // and a 14dp icon versus 12/8dp, 38dp and 18dp.
            Surface(
                shape = RoundedCornerShape(50),
                color = Color(0xFFF4E4BA),
                contentColor = Color(0xFF594022)
            ) {
                Row(
                    modifier = Modifier
                        .padding(
                            horizontal = if (compact) 8.dp else 12.dp,
                            vertical = if (compact) 5.dp else 8.dp
                        )
                        .heightIn(min = if (compact) 26.dp else 38.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(if (compact) 5.dp else 8.dp)
                ) {
                    AppIcon(
                        glyph = AppGlyph.DIAMOND,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 14.dp else 18.dp),
                        tint = Color(0xFF594022)
                    )
                    Text(
                        stringResource(R.string.premium_member_badge),
                        style = if (compact) {
                            MaterialTheme.typography.labelSmall
                        } else {
                            MaterialTheme.typography.labelMedium
                        },
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
            // The compact body text is fixed at 12sp with 17sp line height, and the full size uses
            // the theme's bodyMedium unchanged.
            Text(
                stringResource(R.string.premium_member_description),
                style = if (compact) {
                    MaterialTheme.typography.bodySmall.copy(
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                } else {
                    MaterialTheme.typography.bodyMedium
                },
                color = Color(0xFFF4EDF9)
            )
            // The divider is white at 18 percent alpha, so it shows as a faint line over any part
            // of the gradient.
            HorizontalDivider(color = Color.White.copy(alpha = 0.18f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) on the label pushes the arrow icon to the right edge, whatever the
                // label's length.
                Text(
                    stringResource(detailsLabel),
                    modifier = Modifier.weight(1f),
                    style = if (compact) {
                        MaterialTheme.typography.labelMedium
                    } else {
                        MaterialTheme.typography.labelLarge
                    },
                    color = Color(0xFFF3D79F)
                )
                AppIcon(
                    glyph = AppGlyph.RIGHT,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFFF3D79F)
                )
            }
        }
    }
}

/**
 * The OptIn is needed because Material3 marks TopAppBar as experimental. This screen is the full
 * Premium detail view, and the same close callback goes to the dialog wrapper, the top-bar icon
 * and the Done button, so all three leave the screen the same way.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumMembershipScreen(close: () -> Unit) {
    AppFullscreenDialog(close) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = background
        ) {
            // The Scaffold's padding is applied before the screen's own padding, so the content
            // starts below the top bar and then gets 24dp on the sides and 16dp at the top and
            // bottom.
            Scaffold(
                topBar = {
                    TopAppBar(
                        title = { AppTopBarTitle(stringResource(R.string.premium_member_screen_title)) },
                        navigationIcon = {
                            IconButton(onClick = close) {
                                // This is the only element here with a content description, so
                                // screen readers announce the close button with the cancel label,
                                // while the decorative gem and diamond are skipped.
                                AppIcon(
                                    glyph = AppGlyph.CLOSE,
                                    contentDescription = stringResource(R.string.cancel)
                                )
                            }
                        }
                    )
                }
            ) { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Together with the Column's padding and spacing, this spacer sets the gem's
                    // offset: 16dp of padding, then 16dp of spacer, then 20dp of spacing place the
                    // gem 52dp below the top bar.
                    Spacer(Modifier.height(16.dp))
                    Image(
                        painter = painterResource(R.drawable.premium_gem),
                        contentDescription = null,
                        modifier = Modifier.size(132.dp)
                    )
                    // This is a larger copy of the badge pill, with 6dp vertical padding, a 32dp
                    // minimum height and an 18dp icon, and it shows the localised badge label.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = Color(0xFFF4E4BA),
                        contentColor = Color(0xFF594022)
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .heightIn(min = 32.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            AppIcon(
                                glyph = AppGlyph.DIAMOND,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color(0xFF594022)
                            )
                            Text(
                                stringResource(R.string.premium_member_badge),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // The headline reuses the top bar's title string, so the two always show the
                    // same text.
                    Text(
                        stringResource(R.string.premium_member_screen_title),
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        stringResource(R.string.premium_member_description),
                        style = MaterialTheme.typography.bodyLarge,
                        color = muted,
                        textAlign = TextAlign.Center
                    )
                    // Done calls close just like the top-bar icon, and the button fills the padded
                    // width.
                    Button(
                        onClick = close,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.done))
                    }
                }
            }
        }
    }
}

/** A small note that the free plan's object limit is reached and Premium lifts it. */
@Composable
fun PremiumNudge() {
    // The nudge is a full-width row with 8dp of vertical padding, so it can sit between list items
    // without its own container. The diamond is tinted with purple, not with the pill colours used
    // above.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AppIcon(AppGlyph.DIAMOND, contentDescription = null, modifier = Modifier.size(18.dp), tint = purple)
        Caption(stringResource(R.string.premium_object_limit))
    }
}
