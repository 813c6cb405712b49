/*
 * Lists the legal texts the app can show and displays a chosen one as a full-screen page. Each
 * enum entry pairs two string resource IDs, and the screen resolves both through stringResource
 * when it composes: the title goes into the header and the body goes into a scrolling column.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zaldero.app.R

/**
 * The two legal documents, each as a title and body string resource.
 */
enum class LegalDocument(val title: Int, val body: Int) {
    /**
     * Both values are Int resource IDs rather than text, so a new document needs its own pair of
     * string resources.
     */
    TERMS(title = R.string.about_terms, body = R.string.legal_terms_body),
    PRIVACY(title = R.string.about_privacy, body = R.string.legal_privacy_body),
}

/** Shows one legal document full screen; back and the header's back button both close it. */
@Composable
fun LegalDocumentScreen(document: LegalDocument, close: () -> Unit) {
    AppFullscreenDialog(close) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .homelyBackdrop()
                .safeDrawingPadding()
                .padding(appPageInset),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            AppPageHeader(title = stringResource(document.title), onBack = close)
            // weight(1f) gives this column only the height left below the header, so the text
            // scrolls while the header stays in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The same caption resource appears above every document, since it does not come
                // from the enum entry.
                Caption(stringResource(R.string.legal_updated))
                Text(stringResource(document.body), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
