package com.zaldero.app.ui

/** Outcome of trying to open an external link. */
internal enum class LinkResult { OPENED, NOT_CONFIGURED, FAILED }
