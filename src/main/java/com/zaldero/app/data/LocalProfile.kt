/*
 * Holds the preference keys for the locally stored name and photo path, plus helpers to clear them
 * and to accept only app-owned photo files.
 */
package com.zaldero.app.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import java.io.File

import kotlin.io.extension

val PROFILE_NAME_KEY = stringPreferencesKey("display-name")
val PROFILE_PHOTO_KEY = stringPreferencesKey("profile-photo")

/**
 * Removes both keys and returns the old photo path, or an empty string if none was stored.
 */
fun MutablePreferences.removeLocalProfile(): String {
    val oldPhoto = this[PROFILE_PHOTO_KEY].orEmpty()
    this.remove(PROFILE_NAME_KEY)
    this.remove(PROFILE_PHOTO_KEY)
    return oldPhoto
}

/**
 * For example, a path to profile-1.jpg directly in filesDir is returned, while a path that
 * resolves to a subfolder or elsewhere gives null.
 */
fun managedProfilePhoto(filesDir: File, path: String): File? {
    if (path.isBlank()) return null
    val photo = File(path).canonicalFile
    return photo.takeIf {
        it.parentFile == filesDir.canonicalFile &&
            it.name.startsWith("profile-") &&
            it.extension == "jpg"
    }
}
