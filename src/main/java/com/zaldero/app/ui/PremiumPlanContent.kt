/*
 * Renders one selectable premium plan option as a row: a selection mark, then a column with a
 * wrapping list of included features, the price worded per year or per month, and, for the yearly
 * plan with comparison data, a struck-through full-year price. PremiumPlanContent holds the inputs
 * and Show lays them out. features() maps a plan to string resources, and FeatureCheck draws each
 * one as a check mark with text.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaldero.app.R
import com.zaldero.app.domain.PremiumPlan
import com.zaldero.app.domain.PremiumYearlyComparison
import com.zaldero.app.domain.formatPremiumPrice

import java.util.Locale

/**
 * The price arrives already formatted. regionLocale has to be non-null whenever a yearly plan gets
 * a yearlyComparison, because Show asserts it with !! to format the full-year price.
 */
private class PremiumPlanContent(
    private val chosen: Boolean,
    private val plan: PremiumPlan,
    private val price: String,
    private val yearlyComparison: PremiumYearlyComparison?,
    private val regionLocale: Locale?,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun Show() {
        Row(
            modifier = Modifier.heightIn(min = 78.dp).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppSelectionMark(chosen)
            // Weight 1f lets the column take all the width left after the selection mark and the
            // 12dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The features wrap onto new lines when they don't fit, with 10dp between items
                // and 4dp between lines.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A monthly plan yields three checks and a yearly plan four, the discount
                    // coming last.
                    plan.features().forEach { FeatureCheck(it) }
                }
                // Only the yearly plan gets the per-year wording. Any other plan falls through to
                // the per-month string, and both insert the same price.
                Text(
                    stringResource(if (plan == PremiumPlan.YEARLY) R.string.premium_price_per_year else R.string.premium_price_per_month, price),
                    color = purple,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp,
                )
                // Yearly plans show the struck-through full-year price for comparison.
                if (plan == PremiumPlan.YEARLY && yearlyComparison != null) {
                    // The full-year price is formatted with regionLocale, while the main price
                    // line uses the caller's string as given.
                    Text(
                        stringResource(
                            R.string.premium_monthly_comparison,
                            formatPremiumPrice(yearlyComparison.fullYearPrice, regionLocale!!),
                        ),
                        color = muted,
                        textDecoration = TextDecoration.LineThrough,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/** What a plan includes, as string resources; the yearly plan adds its discount. */
internal fun PremiumPlan.features(): List<Int> = listOfNotNull(
    R.string.premium_feature_unlimited_tasks,
    R.string.premium_feature_multi_objects,
    R.string.premium_feature_backups,
    R.string.premium_discount.takeIf { this == PremiumPlan.YEARLY },
)

/** One included feature: a check mark and its text. */
@Composable
internal fun FeatureCheck(text: Int) {
    // Places a 16dp check glyph, tinted purple, 6dp before the feature label and centred
    // vertically with it.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AppIcon(AppGlyph.CHECK, null, Modifier.size(16.dp), purple)
        Text(stringResource(text), style = MaterialTheme.typography.bodySmall)
    }
}
