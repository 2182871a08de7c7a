/*
 * Robolectric tests drive MainActivity only through its views. They find views by text anywhere
 * under the decor view, click them, then idle the main looper so view-model coroutines can deliver
 * their results. A fake content provider serves picked videos with bytes that differ per Uri, so a
 * test can tell which video active_wallpaper.mp4 holds. Several tests launch a second activity to
 * show that settings and history survive in storage rather than only in the current screen.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Serves a picked video: its name is the Uri's last segment, its size 1.5 MB, its bytes [bytes]. */
class VideoProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns one row with exactly the two OpenableColumns, whatever projection is asked for;
     * 1_572_864 is 1.5 × 1024 × 1024, which the app shows as 1.5 MB.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, 1_572_864L)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The content is rewritten to one cache file on every open and then opened read-only, so
        // the stream yields bytes(uri) for that Uri.
        val file = File(context!!.cacheDir, "picked").apply { writeBytes(bytes(uri)) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri): String = "video/mp4"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Produces 4096 bytes counting 0 to 255 over and over, since toByte wraps, followed by the
         * last segment's bytes, so clip.mp4 and other.mp4 give different content.
         */
        fun bytes(uri: Uri) = ByteArray(4096) { it.toByte() } + uri.lastPathSegment!!.toByteArray()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val activeFile = File(app.filesDir, "active_wallpaper.mp4")

    /**
     * setup takes the activity through create, start and resume. A second call starts a fresh
     * instance over the same app storage.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Flattens a view tree depth-first, each parent before its children, so the results follow
     * on-screen order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun Activity.click(text: String) {
        // Buttons and checkboxes are TextViews too. The first exact text match is clicked, then
        // the main looper is idled so posted coroutine work runs.
        views(window.decorView).first { it is TextView && it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.checked(text: Int) =
        views(window.decorView).filterIsInstance<CompoundButton>().first { it.text == getString(text) }.isChecked

    private fun Activity.pick(uri: Uri) {
        click(getString(R.string.select_video))
        // The picker is never really launched; its recorded intent is checked and then answered
        // with the given Uri.
        val picker = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("video/*", picker.intent.type)
        // Success and failure each show a toast, so a rise in the toast count marks the end of the
        // import.
        val toasts = ShadowToast.shownToastCount()
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The copy runs on Dispatchers.IO and its result comes back on the main looper.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, idling the main looper between short sleeps.
        while (ShadowToast.shownToastCount() == toasts) {
            assertTrue("import did not finish", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun opensWithNoVideoSelected() {
        val activity = start()
        assertTrue(activity.texts().contains(app.getString(R.string.no_video_selected)))
    }

    @Test
    fun importsPickedVideo() {
        Robolectric.setupContentProvider(VideoProvider::class.java, "com.example.test.videos")
        val uri = Uri.parse("content://com.example.test.videos/clip.mp4")
        // The retriever reports 125000 ms for this Uri. That is 125 s, or 2 min 5 s, so it
        // displays as 02:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000")
        val activity = start()

        activity.pick(uri)

        assertEquals(app.getString(R.string.video_copied_success), ShadowToast.getTextOfLatestToast())
        assertArrayEquals(VideoProvider.bytes(uri), activeFile.readBytes())
        val shown = listOf("clip.mp4\nSize: 1.5 MB\nDuration: 02:05", "clip.mp4 • 1.5 MB • 02:05")
        assertTrue(activity.texts().containsAll(shown))
        // A fresh activity shows the same details and row, so both were stored.
        assertTrue(start().texts().containsAll(shown))

        // After a newer import, tapping the older entry puts its own video back.
        activity.pick(Uri.parse("content://com.example.test.videos/other.mp4"))
        activity.click("clip.mp4 • 1.5 MB • 02:05")
        // other.mp4 now fills the active file, so matching clip.mp4's bytes proves that the tap
        // restored that entry's own content.
        assertArrayEquals(VideoProvider.bytes(uri), activeFile.readBytes())
    }

    @Test
    fun failedImportShowsFailureAndKeepsHistoryEmpty() {
        val activity = start()

        // No provider is registered under this authority, so opening the Uri fails.
        activity.pick(Uri.parse("content://unknown.authority/clip.mp4"))

        assertEquals(app.getString(R.string.video_copied_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(WallpaperSettings(app).getHistory().isEmpty())
        assertTrue(activity.texts().contains(app.getString(R.string.no_video_selected)))
    }

    @Test
    fun settingsAreStoredBroadcastAndShownAfterRestart() {
        val activity = start()

        // performClick toggles each checkbox. The false values expected below show that mute and
        // double-tap pause start checked.
        activity.click(app.getString(R.string.scale_fit))
        activity.click(app.getString(R.string.mute_audio))
        activity.click(app.getString(R.string.double_tap_pause))

        // The last broadcast comes from the double-tap change and must carry both earlier changes
        // as well.
        val broadcast = shadowOf(app).broadcastIntents
            .last { it.getStringExtra("action_type") == "double_tap_changed" }
        assertEquals("FIT", broadcast.getStringExtra("scale_mode"))
        assertFalse(broadcast.getBooleanExtra("mute_audio", true))
        assertFalse(broadcast.getBooleanExtra("double_tap_pause", true))

        val restarted = start()
        assertTrue(restarted.checked(R.string.scale_fit))
        assertFalse(restarted.checked(R.string.scale_fill))
        assertFalse(restarted.checked(R.string.mute_audio))
        assertFalse(restarted.checked(R.string.double_tap_pause))
    }

    @Test
    fun historyTapReappliesAndClearEmpties() {
        activeFile.writeBytes(ByteArray(2048))
        WallpaperSettings(app).apply {
            addHistoryItem("old.mp4", "1.0 MB", "00:10")
            addHistoryItem("new.mp4", "2.0 MB", "00:20")
        }
        val activity = start()
        // At start, the newest history entry is shown as the active video.
        assertTrue(activity.texts().contains("new.mp4\nSize: 2.0 MB\nDuration: 00:20"))

        activity.click("old.mp4 • 1.0 MB • 00:10")

        assertTrue(activity.texts().contains("old.mp4\nSize: 1.0 MB\nDuration: 00:10"))
        val rows = listOf("old.mp4 • 1.0 MB • 00:10", "new.mp4 • 2.0 MB • 00:20")
        // A fresh activity lists the tapped entry first, so reapplying moved it ahead of new.mp4.
        assertEquals(rows, start().texts().filter { it in rows })

        activity.click(app.getString(R.string.clear_history))

        assertTrue(activity.texts().none { it in rows })
        // With history empty, the details come from the active file itself: its name, its size of
        // 2048 bytes shown as 2.0 KB, and --:-- for the duration.
        assertTrue(start().texts().contains("active_wallpaper.mp4\nSize: 2.0 KB\nDuration: --:--"))
    }

    @Test
    fun setWallpaperOpensLiveWallpaperChooserOrShowsFailure() {
        val activity = start()

        activity.click(app.getString(R.string.set_wallpaper))

        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        assertEquals(
            ComponentName(app, VideoWallpaperService::class.java),
            chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)
        )

        // From here on, unresolvable intents throw ActivityNotFoundException, which sends the
        // click to the toast branch.
        shadowOf(app).checkActivities(true)
        activity.click(app.getString(R.string.set_wallpaper))
        assertEquals(app.getString(R.string.set_wallpaper_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun previewReloadsActiveVideo() {
        WallpaperSettings(app).addHistoryItem("clip.mp4", "16 B", "00:01")
        val activity = start()
        val preview = views(activity.window.decorView).filterIsInstance<VideoView>().single()
        // No active file exists yet, so the reload collector has set no path.
        assertNull(shadowOf(preview).videoPath)

        activeFile.writeBytes(ByteArray(16))
        // Tapping a history row triggers a reload, which now finds the file.
        activity.click("clip.mp4 • 16 B • 00:01")

        assertEquals(activeFile.absolutePath, shadowOf(preview).videoPath)
    }
}
