/*
 * Lists the two plan lengths on offer, yearly and monthly.
 */
package com.zaldero.app.domain

enum class PremiumPlan { YEARLY, MONTHLY }
