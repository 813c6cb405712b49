/*
 * Builds the welcome screen: a drawn hero area with the home glyph, a title and a description sit
 * in a scrollable middle column, and two full-width buttons and a hint stay below it. The caller
 * owns the callbacks and the signingIn flag. While signingIn is true, both buttons are disabled
 * and the Google button shows a working label instead of the sign-in text. The current account
 * issue and its dismiss callback go to GoogleAccountIssue, which is composed after the surface
 * rather than inside the column.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zaldero.app.R
import com.zaldero.app.data.AccountIssue

@Composable
fun WelcomeScreen(
    onStart: () -> Unit,
    onGoogleSignIn: () -> Unit,
    signingIn: Boolean = false,
    accountIssue: AccountIssue? = null,
    dismissAccountIssue: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // The hero takes 43% of the screen height, clamped to 240..440 dp. A screen 800 dp tall gives
    // 344 dp, one 500 dp tall gives 215 dp, raised to 240 dp, and one 1100 dp tall gives 473 dp,
    // capped at 440 dp.
    val heroHeight = (LocalConfiguration.current.screenHeightDp * 0.43f).dp.coerceIn(240.dp, 440.dp)

    Surface(modifier = Modifier.fillMaxSize(), color = colors.background) {
        Box(modifier = Modifier.fillMaxSize().homelyBackdrop()) {
            // safeDrawingPadding comes first, so the content avoids system bars and cutouts.
            // widthIn(max = 520.dp) combined with Alignment.Center keeps the column narrow and
            // centred on wide screens.
            Column(
                modifier = Modifier
                    .safeDrawingPadding()
                    .widthIn(max = 520.dp)
                    .fillMaxSize()
                    .align(Alignment.Center)
                    .padding(horizontal = 28.dp, vertical = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight(1f) gives this column all the height left after the buttons and hint, so
                // they stay at the bottom. verticalScroll lets the hero and texts scroll on short
                // screens, and Arrangement.Center centres them when they fit.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(heroHeight).drawBehind {
                            // No center or radius is passed, so the gradient uses the library
                            // defaults, centred on the drawn area.
                            val softGlow = Brush.radialGradient(
                                listOf(colors.primary.copy(alpha = .22f), colors.primaryContainer.copy(alpha = .06f))
                            )
                            // The glow oval is 1.3 times the box width and starts at -0.15, so it
                            // overhangs each side by 15%. Vertically it spans from 13% to 95% of
                            // the height.
                            drawOval(
                                brush = softGlow,
                                topLeft = Offset(-size.width * .15f, size.height * .13f),
                                size = Size(size.width * 1.3f, size.height * .82f)
                            )
                            // This draws a thin flat band near the bottom, covering 22%–86% of the
                            // width and 92%–96% of the height.
                            drawOval(
                                color = colors.primary.copy(alpha = .10f),
                                topLeft = Offset(size.width * .22f, size.height * .92f),
                                size = Size(size.width * .64f, size.height * .04f)
                            )
                            // Each point gets a plus sign made of two crossing rounded lines. Each
                            // line runs armLength to both sides of the centre, so it is 14 dp
                            // long.
                            listOf(
                                Offset(size.width * .08f, size.height * .28f),
                                Offset(size.width * .90f, size.height * .57f)
                            ).forEach { center ->
                                val armLength = 7.dp.toPx()
                                drawLine(
                                    colors.primary.copy(alpha = .65f),
                                    center - Offset(armLength, 0f),
                                    center + Offset(armLength, 0f),
                                    strokeWidth = 2.dp.toPx(),
                                    cap = StrokeCap.Round
                                )
                                drawLine(
                                    colors.primary.copy(alpha = .65f),
                                    center - Offset(0f, armLength),
                                    center + Offset(0f, armLength),
                                    strokeWidth = 2.dp.toPx(),
                                    cap = StrokeCap.Round
                                )
                            }
                            // This adds a small dot of radius 4 dp in the tertiary colour near the
                            // upper-right corner.
                            drawCircle(
                                colors.tertiary.copy(alpha = .45f),
                                4.dp.toPx(),
                                Offset(size.width * .82f, size.height * .19f)
                            )
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        AppIcon(
                            AppGlyph.HOME,
                            contentDescription = null,
                            modifier = Modifier.size(132.dp),
                            tint = colors.primary
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.welcome_title),
                        style = MaterialTheme.typography.headlineMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = stringResource(R.string.welcome_description),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(24.dp))
                }

                // Disabling Start while signingIn is true stops a guest start from being triggered
                // in the middle of a sign-in.
                AppButton(
                    onClick = onStart,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    shape = RoundedCornerShape(18.dp),
                    enabled = !signingIn
                ) { Text(stringResource(R.string.welcome_start)) }

                Spacer(Modifier.height(12.dp))
                // The label switches to auth_working while signingIn is true, so the only
                // active-looking control reports the progress.
                GoogleContinueButton(
                    onClick = onGoogleSignIn,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                    enabled = !signingIn,
                    label = stringResource(if (signingIn) R.string.auth_working else R.string.welcome_sign_in)
                )

                Spacer(Modifier.height(12.dp))
                // The hint is outside the scrolling column, so it always stays visible under the
                // buttons.
                Text(
                    stringResource(R.string.welcome_guest_hint),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
    // This receives accountIssue as given, including null, and is composed after the Surface, so
    // it is not affected by the column's padding or width limit.
    GoogleAccountIssue(issue = accountIssue, dismiss = dismissAccountIssue)
}
