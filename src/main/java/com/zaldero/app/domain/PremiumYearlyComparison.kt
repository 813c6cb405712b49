/*
 * Plain value bundling full-year price, monthly equivalent, savings percent and savings amount.
 */
package com.zaldero.app.domain

data class PremiumYearlyComparison(
    val fullYearPrice: PremiumPrice,
    val monthlyEquivalent: PremiumPrice,
    val savingsPercent: Int,
    val annualSavings: PremiumPrice,
)
