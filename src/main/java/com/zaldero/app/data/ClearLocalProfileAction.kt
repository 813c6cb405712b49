/*
 * Preferences edit that removes the local profile and puts removeLocalProfile's return value in
 * oldPhoto, so the caller can read it afterwards.
 */
package com.zaldero.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal class ClearLocalProfileAction(
    private val oldPhoto: Ref.ObjectRef<String?>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        oldPhoto.element = preferences.removeLocalProfile()
    }
}
