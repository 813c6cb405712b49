package com.zaldero.app.ui

internal object AboutLinks {
    /**
     * The app's Play Store package; blank while none is set, so rating reports NOT_CONFIGURED.
     */
    const val PLAY_STORE_PACKAGE = ""
}
