/*
 * Formats plan prices held in micros, millionths of a currency unit, and compares the yearly plan
 * with twelve monthly payments, returning null whenever the two can't be compared or show no
 * saving.
 */
@file:JvmName("PremiumPlansKt")

package com.zaldero.app.domain

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

val premiumPreviewPrices = mapOf(
    PremiumPlan.YEARLY to PremiumPrice(amountMicros = 21_990_000, currencyCode = "USD"),
    PremiumPlan.MONTHLY to PremiumPrice(amountMicros = 2_910_000, currencyCode = "USD"),
)

fun formatPremiumPrice(price: PremiumPrice, locale: Locale): String =
    price.storeFormattedPrice ?: NumberFormat.getCurrencyInstance(locale).apply {
        currency = Currency.getInstance(price.currencyCode)
        minimumFractionDigits = currency.defaultFractionDigits
        maximumFractionDigits = currency.defaultFractionDigits
    }.format(BigDecimal.valueOf(price.amountMicros, 6))

fun premiumYearlyComparison(prices: Map<PremiumPlan, PremiumPrice>): PremiumYearlyComparison? {
    val yearly = prices[PremiumPlan.YEARLY] ?: return null
    val monthly = prices[PremiumPlan.MONTHLY] ?: return null
    if (yearly.currencyCode != monthly.currencyCode) return null
    // Prevents Long overflow when multiplying by twelve and drops yearly prices under 12 micros,
    // whose monthly share would be zero.
    if (monthly.amountMicros > Long.MAX_VALUE / 12 || yearly.amountMicros < 12) return null
    val monthlyTotal = monthly.amountMicros * 12
    if (yearly.amountMicros >= monthlyTotal) return null
    val comparedMonthlyTotal = BigDecimal.valueOf(monthlyTotal)
    // Preview prices: 34_920_000 monthly total minus 21_990_000 saves 12_930_000; times 100 over
    // 34_920_000 rounds half-up to 37 percent.
    val yearDiscount = BigDecimal.valueOf(monthlyTotal - yearly.amountMicros)
        .multiply(BigDecimal(100))
        .divide(comparedMonthlyTotal, 0, RoundingMode.HALF_UP)
        .toInt()
    if (yearDiscount == 0) return null
    return PremiumYearlyComparison(
        PremiumPrice(monthlyTotal, yearly.currencyCode),
        PremiumPrice(yearly.amountMicros / 12, yearly.currencyCode),
        yearDiscount,
        PremiumPrice(monthlyTotal - yearly.amountMicros, yearly.currencyCode),
    )
}
