package com.zaldero.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate keeps a single DataStore for this file name.
 */
private val Context.tidyPreferences by preferencesDataStore("tidy-settings")
