/*
 * Copies an image from a content URI into app storage as a downscaled JPEG and returns its path.
 * It reads the stream twice: once for bounds only, then to decode.
 */
package com.zaldero.app

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

fun TidyViewModel.profilePhotoPath(uri: Uri): String {
    val context = getApplication<Application>()
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(uri)
        .use { BitmapFactory.decodeStream(it, null, bounds) }
    // Fails when the URI yields no decodable image size.
    require(bounds.outWidth > 0 && bounds.outHeight > 0)
    // Halve the resolution until both sides fit within 768 px.
    var sample = 1
    // For 3000×2000, sample goes 1, 2, 4; 3000/4 is 750.
    while (bounds.outWidth / sample > 768 || bounds.outHeight / sample > 768) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    val bitmap = requireNotNull(
        context.contentResolver.openInputStream(uri)
            .use { BitmapFactory.decodeStream(it, null, options) },
    )
    val output = File(context.filesDir, "profile-${UUID.randomUUID()}.jpg")
    try {
        FileOutputStream(output).use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it)) }
    } finally {
        // Frees the bitmap even if writing fails.
        bitmap.recycle()
    }
    return output.absolutePath
}
