/*
 * Each about action pairs a string-resource title with an AppGlyph icon.
 */
package com.zaldero.app.ui

import androidx.annotation.StringRes
import com.zaldero.app.R

internal enum class AboutAction(@StringRes val title: Int, val glyph: AppGlyph) {
    RATE(R.string.about_rate_us, AppGlyph.STAR),
    TERMS(R.string.about_terms, AppGlyph.INFO),
    PRIVACY(R.string.about_privacy, AppGlyph.LOCK)
}
