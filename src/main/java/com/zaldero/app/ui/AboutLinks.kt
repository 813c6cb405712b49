package com.zaldero.app.ui

private object AboutLinks {
    /**
     * const val is inlined at compile time into each use.
     */
    const val PLAY_STORE_PACKAGE = ""
}
