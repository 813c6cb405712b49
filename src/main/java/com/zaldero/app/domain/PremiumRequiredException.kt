/*
 * An IllegalStateException whose message is always PREMIUM_REQUIRED.
 */
package com.zaldero.app.domain

class PremiumRequiredException : IllegalStateException("PREMIUM_REQUIRED")
