/*
 * Deletes the old photo only if its parent directory is filesDir.
 */
package com.zaldero.app

import android.app.Application
import java.io.File

fun TidyViewModel.deleteOldProfilePhoto(old: String) {
    val file = File(old)
    if (file.parentFile == getApplication<Application>().filesDir) file.delete()
}
