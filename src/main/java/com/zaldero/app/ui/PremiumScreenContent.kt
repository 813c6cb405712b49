/*
 * Builds the Premium page as a full-height column: a header, a scrolling list of promotional
 * sections with the plan picker last, then a disabled unlock button and a note under it. The
 * chosen plan lives in a MutableState owned by the caller. The plan list reads it and writes each
 * new choice back, so the caller sees the selection. Prices, locale and the yearly comparison are
 * passed unchanged to PremiumPlanListContent. The private helpers only render fixed string
 * resources.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zaldero.app.R
import com.zaldero.app.domain.PremiumPlan
import com.zaldero.app.domain.PremiumPrice
import com.zaldero.app.domain.PremiumYearlyComparison

import java.util.Locale

/**
 * The caller owns the selected state, so the chosen plan lasts as long as that state object does.
 */
@Composable
internal fun PremiumScreenContent(
    close: () -> Unit,
    selected: MutableState<PremiumPlan>,
    prices: Map<PremiumPlan, PremiumPrice>,
    regionLocale: Locale,
    yearlyComparison: PremiumYearlyComparison,
) {
    // safeDrawingPadding and then padding(appPageInset) add up, so content sits inside the system
    // bars plus the page inset.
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

        // Keyed on the four inputs, so the list builder is created again only when one of them
        // changes. Picking a plan changes selected.value but not the selected object, so the
        // builder is kept. The pick still shows because selected.value is read inside the item's
        // composable content, which recomposes when it changes.
        val listContent: LazyListScope.() -> Unit = remember(selected, prices, regionLocale, yearlyComparison) {
            {
                item { PremiumHero() }
                item { PremiumBenefits() }
                item { PremiumScheduleExamples() }
                item { PremiumSafetyNotice() }
                item { PremiumPlanHeading() }

                // Selecting a plan writes to selected.value, which recomposes this item with the
                // new selectedPlan.
                item {
                    PremiumPlanListContent(
                        prices = prices,
                        selectedPlan = selected.value,
                        onSelectedPlanChange = { selected.value = it },
                        comparison = yearlyComparison,
                        locale = regionLocale,
                    )
                }
            }
        }

        // weight(1f) gives the list all height left after the header, button and note. The list
        // scrolls while the button stays at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            contentPadding = PaddingValues(bottom = 12.dp),
            content = listContent,
        )

        // Checkout is unavailable, so the button is disabled and does nothing.
        val onUnlockClick = remember { {} }
        // With enabled = false the button ignores taps, so onUnlockClick is never called.
        AppButton(
            modifier = Modifier.fillMaxWidth(),
            onClick = onUnlockClick,
            enabled = false,
            content = { AppButtonText(stringResource(R.string.premium_unlock)) },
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

@Composable
private fun PremiumHero() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // contentDescription = null marks the image as decorative, so accessibility services skip
        // it.
        Image(painterResource(R.drawable.premium_gem), contentDescription = null, modifier = Modifier.size(112.dp))
        Text(
            stringResource(R.string.premium_page_heading),
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Caption(stringResource(R.string.premium_current_free))
    }
}

@Composable
private fun PremiumBenefits() {
    TidyCard {
        // Each string resource is shown as a FeatureCheck row in list order. A new benefit only
        // needs its id added here.
        listOf(
            R.string.premium_feature_unlimited_tasks,
            R.string.premium_feature_multi_objects,
            R.string.premium_feature_backups,
            R.string.premium_feature_progress,
            R.string.premium_feature_advice,
            R.string.premium_feature_no_ads,
        ).forEach { FeatureCheck(it) }
    }
}

@Composable
private fun PremiumScheduleExamples() {
    TidyCard {
        Text(stringResource(R.string.premium_feature_personal_plan), fontWeight = FontWeight.SemiBold)
        // The bold heading comes first and the three example rows follow it inside the same card.
        listOf(
            R.string.premium_feature_reschedule,
            R.string.premium_feature_routines,
            R.string.premium_feature_scenarios,
        ).forEach { FeatureCheck(it) }
    }
}

@Composable
private fun PremiumSafetyNotice() {
    // A single caption shows the regional-prices text. It has no card, unlike the two sections
    // above.
    Caption(stringResource(R.string.premium_regional_prices))
}

@Composable
private fun PremiumPlanHeading() {
    Text(stringResource(R.string.premium_subscribe), style = MaterialTheme.typography.titleMedium, color = purple)
}
