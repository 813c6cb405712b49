/*
 * Renders the premium plan picker as a radio group. PremiumPlanListContent walks the PremiumPlan
 * entries, builds each price label and wraps each card in a selectable Surface, while
 * PremiumPlanCardContent lays out the card body. Selection is not held here: the caller passes
 * selectedPlan and receives taps through onSelectedPlanChange, so the highlight moves only after
 * the caller recomposes with the new value. Only the yearly card can show an extra block with the
 * monthly equivalent and the savings.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zaldero.app.R
import com.zaldero.app.domain.PremiumPlan
import com.zaldero.app.domain.PremiumPrice
import com.zaldero.app.domain.PremiumYearlyComparison
import com.zaldero.app.domain.formatPremiumPrice

import java.util.Locale

@Composable
internal fun LazyItemScope.PremiumPlanListContent(
    prices: Map<PremiumPlan, PremiumPrice>,
    selectedPlan: PremiumPlan,
    onSelectedPlanChange: (PremiumPlan) -> Unit,
    comparison: PremiumYearlyComparison?,
    locale: Locale?
) {
    // selectableGroup lets accessibility services treat the selectable cards below as one set of
    // options.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Cards follow the enum's declaration order, not the map's, so a plan with no entry in
        // prices still gets a card.
        PremiumPlan.entries.forEach { plan ->
            val selected = plan == selectedPlan
            // A missing price falls back to the pending string. For example, if prices holds only
            // MONTHLY, the yearly card shows premium_price_pending instead of an amount.
            val price = prices[plan]?.let { premiumPrice ->
                formatPremiumPrice(premiumPrice, locale!!)
            } ?: stringResource(R.string.premium_price_pending)
            // Four properties follow selected: the homelyPanel highlight, the fill colour, the
            // border width (2dp or 1dp) and the border alpha (1 or 0.30). Keep them in step when
            // changing the look. The same corner shape goes to both the modifier and the Surface
            // so their outlines match.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .homelyPanel(RoundedCornerShape(24.dp), highlighted = selected)
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { onSelectedPlanChange(plan) }
                    ),
                shape = RoundedCornerShape(24.dp),
                color = if (selected) lilac else Color.Transparent,
                border = BorderStroke(
                    if (selected) 2.dp else 1.dp,
                    purple.copy(alpha = if (selected) 1f else 0.30f)
                )
            ) {
                PremiumPlanCardContent(
                    selected = selected,
                    plan = plan,
                    price = price,
                    comparison = comparison,
                    locale = locale
                )
            }
        }
    }
}

@Composable
private fun PremiumPlanCardContent(
    selected: Boolean,
    plan: PremiumPlan,
    price: String,
    comparison: PremiumYearlyComparison?,
    locale: Locale?
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = price,
            color = purple,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = stringResource(plan.titleRes),
            color = Ink,
            fontWeight = FontWeight.Bold
        )
        // The monthly card skips this block even when a comparison is passed. The yearly card
        // shows it only when both a comparison and a locale are present.
        if (plan == PremiumPlan.YEARLY && comparison != null && locale != null) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = stringResource(
                        R.string.premium_plan_equivalent_monthly,
                        formatPremiumPrice(comparison.monthlyEquivalent, locale)
                    ),
                    color = Ink,
                    style = MaterialTheme.typography.bodySmall
                )
                // savingsPercent is passed to the string resource unchanged, so that resource
                // decides how it is displayed.
                Text(
                    text = stringResource(
                        R.string.premium_plan_yearly_saving,
                        formatPremiumPrice(comparison.annualSavings, locale),
                        comparison.savingsPercent
                    ),
                    color = Color(0xFF0B7A3F),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A null onClick leaves the radio button as an indicator only. Taps go through the
            // card's selectable modifier, so there is a single click target for each plan.
            RadioButton(selected = selected, onClick = null)
            Text(
                text = stringResource(plan.detailRes),
                color = Color(0xFF3A2F2A)
            )
        }
    }
}

/** The plan's name. */
internal val PremiumPlan.titleRes: Int
    get() = when (this) {
        // With no else branch, any new PremiumPlan entry must be mapped here before this compiles.
        PremiumPlan.YEARLY -> R.string.premium_plan_yearly
        PremiumPlan.MONTHLY -> R.string.premium_plan_monthly
    }

/** The line beside the plan's radio button; both plans renew until cancelled. */
internal val PremiumPlan.detailRes: Int
    get() = R.string.premium_plan_recurring
