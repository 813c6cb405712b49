package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zaldero.app.R
import com.zaldero.app.domain.PremiumPlan
import com.zaldero.app.domain.PremiumPrice
import com.zaldero.app.domain.PremiumYearlyComparison

import java.util.Locale

/**
 * Premium page: a scrolling list of sections above a disabled checkout button and its notice,
 * which stay fixed at the bottom.
 */
@Composable
internal fun PremiumScreenContent(
    close: () -> Unit,
    selected: MutableState<PremiumPlan>,
    prices: Map<PremiumPlan, PremiumPrice>,
    regionLocale: Locale,
    yearlyComparison: PremiumYearlyComparison,
) {
    // The backdrop is applied before safeDrawingPadding, so it fills the whole screen while the
    // content stays clear of the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .homelyBackdrop()
            .safeDrawingPadding()
            .padding(appPageInset),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        AppPageHeader(
            title = "Premium",
            onBack = close,
        )

        // The key is the state holder, not its value, so picking another plan alone does not
        // rebuild this lambda.
        val listContent: LazyListScope.() -> Unit = remember(selected, prices, regionLocale, yearlyComparison) {
            {
                item { PremiumHero() }
                item { PremiumBenefits() }
                item { PremiumScheduleExamples() }
                item { PremiumSafetyNotice() }
                item { PremiumPlanHeading() }

                // Plan prices come last, after the sections that explain the plans.
                item {
                    PremiumPricesContent(
                        prices = prices,
                        selected = selected,
                        regionLocale = regionLocale,
                        yearlyComparison = yearlyComparison,
                    )
                }
            }
        }

        // weight(1f) gives the list only the height left after the header and footer, so it
        // scrolls rather than pushing the button off screen.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            contentPadding = PaddingValues(bottom = 12.dp),
            content = listContent,
        )

        // Checkout is unavailable, so the button is disabled and does nothing.
        val onUnlardClick = remember { {} }
        AppButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onUnlardClick,
            enabled = false,
            content = { AppButtonText(stringResource(R.string.premium_unlard)) },
        )
        Text(
            text = stringResource(R.string.premium_checkout_unavailable),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }
}
