package com.zaldero.app.ui

import com.zaldero.app.R

/**
 * The two legal documents, each as a title and body string resource.
 */
enum class LegalDocument(val title: Int, val body: Int) {
    /**
     * Both fields are string resource ids, not text, so resolve them before display.
     */
    TERMS(title = R.string.about_terms, body = R.string.legal_terms_body),
    PRIVACY(title = R.string.about_privacy, body = R.string.legal_privacy_body),
}
