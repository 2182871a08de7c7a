/*
 * Tests how WallpaperSettings stores history: at most eight entries, newest first, one entry per
 * title, and an empty list when the stored data cannot be parsed.
 */
package com.example

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WallpaperSettingsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun historyKeepsEightNewestFirstOnePerTitle() {
        val settings = WallpaperSettings(app)
        (1..9).forEach { settings.addHistoryItem("v$it.mp4", "$it KB", "00:0$it") }
        // Trace: after v1 to v9 the newest eight are v9 down to v2. Re-adding v5 moves it to the
        // front and drops its older copy.
        settings.addHistoryItem("v5.mp4", "5 KB", "00:05")

        val history = WallpaperSettings(app).getHistory()
        assertEquals(listOf(5, 9, 8, 7, 6, 4, 3, 2).map { "v$it.mp4" }, history.map { it.title })
        assertEquals("00:05", history.first().duration)
    }

    @Test
    fun unreadableHistoryReadsAsEmpty() {
        // Stores text that is not valid JSON under the history key.
        app.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE).edit().putString("history_list", "{not json").commit()
        assertTrue(WallpaperSettings(app).getHistory().isEmpty())
    }
}
