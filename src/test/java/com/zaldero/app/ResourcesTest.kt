/*
 * Resolves the app's resources through the application context and checks a string, both forms of
 * a plural, two fonts and two bitmaps. The bitmaps are decoded with native graphics so that real
 * pixel values can be read back.
 */
package com.zaldero.app

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResourcesTest {
    @Test
    fun appResourcesResolve() {
        val context = ApplicationProvider.getApplicationContext<TidyApplication>()
        val res = context.resources
        assertEquals("Welcome to Tidy", context.getString(R.string.welcome_title))
        assertEquals(listOf("1 task", "3 tasks"), listOf(1, 3).map { res.getQuantityString(R.plurals.achievement_tasks, it, it) })
        assertNotNull(ResourcesCompat.getFont(context, R.font.inter_regular))
        assertNotNull(ResourcesCompat.getFont(context, R.font.inter_semibold))
        // RoomIllustration reads this as a 4×4 atlas: 16 tiles of 16 colours.
        val atlas = BitmapFactory.decodeResource(res, R.drawable.room_storybook_interiors)
        // Samples the centre of each tile. Tile i sits in column i % 4 and row i / 4, so on a
        // 64-pixel-wide atlas tile 5 is read at x = 1 * 64 / 4 + 64 / 8 = 24.
        val tiles = (0 until 16).map { atlas.getPixel(it % 4 * atlas.width / 4 + atlas.width / 8, it / 4 * atlas.height / 4 + atlas.height / 8) }
        assertEquals(16, tiles.distinct().size)
        // A notification icon is drawn by its alpha: white shape on transparent.
        val icon = BitmapFactory.decodeResource(res, R.drawable.ic_notification)
        val pixels = IntArray(icon.width * icon.height).also { icon.getPixels(it, 0, icon.width, 0, 0, icon.width, icon.height) }
        assertTrue(pixels.any { Color.alpha(it) == 0 } && pixels.any { it == Color.WHITE })
        // Forcing the alpha bits to full must give pure white, so every pixel is either fully
        // transparent or white at some alpha.
        assertTrue(pixels.all { Color.alpha(it) == 0 || it or 0xFF000000.toInt() == Color.WHITE })
    }
}
