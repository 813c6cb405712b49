package com.zaldero.app.ui

import android.annotation.SuppressLint
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Current time in whole minutes since the epoch. */
@SuppressLint("CompositionLocalNaming")
val LocalCleaningMinute: ProvidableCompositionLocal<Long> = staticCompositionLocalOf { System.currentTimeMillis() / 60_000L }
