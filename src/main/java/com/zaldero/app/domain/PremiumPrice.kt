/*
 * A price held as positive micros with a validated currency and optional non-blank store text.
 */
package com.zaldero.app.domain

import java.util.Currency

data class PremiumPrice(
    val amountMicros: Long,
    val currencyCode: String,
    val storeFormattedPrice: String? = null,
) {
    init {
        require(amountMicros > 0)
        // Unknown codes throw, and pseudo-currencies reporting -1 fraction digits fail.
        require(Currency.getInstance(currencyCode).defaultFractionDigits >= 0)
        require(storeFormattedPrice == null || storeFormattedPrice.isNotBlank())
    }
}
