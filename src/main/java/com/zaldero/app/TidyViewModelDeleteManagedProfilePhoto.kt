/*
 * Deletes the photo that managedProfilePhoto finds in filesDir, returning null if none is found,
 * and otherwise the result of delete.
 */
package com.zaldero.app

import android.app.Application

import com.zaldero.app.data.managedProfilePhoto

internal suspend fun TidyViewModel.deleteManagedProfilePhoto(oldPhoto: String?): Boolean? = managedProfilePhoto(getApplication<Application>().filesDir, oldPhoto.orEmpty())?.delete()
