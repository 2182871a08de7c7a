/*
 * Robolectric tests of VideoWallpaperService.VideoEngine, started by hand the way a wallpaper host
 * starts one. Results are read from ShadowMediaPlayer state and volume. A create listener keeps
 * the most recently made MediaPlayer, so after a reload the tests see the new player. Settings are
 * changed three ways: by broadcast, by a raw SharedPreferences write and through
 * WallpaperSettings. After each change the main looper is idled before the engine's response is
 * checked.
 */
package com.example

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.MotionEvent
import com.android.internal.view.BaseSurfaceHolder
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VideoWallpaperServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val video = File(app.filesDir, "active_wallpaper.mp4")
    /**
     * Set by the create listener to each new player, so it holds the latest one, or stays null if
     * none was made.
     */
    private var player: MediaPlayer? = null
    private lateinit var engine: VideoWallpaperService.VideoEngine

    private val shadowPlayer get() = shadowOf(player!!)

    @Before
    fun setUp() {
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
    }

    @After
    fun tearDown() {
        // Every test calls startEngine, so engine is initialized when this runs.
        engine.onDestroy()
    }

    /** Starts the engine as a wallpaper host does. */
    private fun startEngine(withVideo: Boolean = true) {
        if (withVideo) {
            video.writeBytes(ByteArray(16))
            // Registers the file with the shadow player as a 10 000 ms clip with no preparation
            // delay, so preparing it succeeds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.absolutePath), MediaInfo(10_000, 0))
        }
        val service = Robolectric.buildService(VideoWallpaperService::class.java).create().get()
        engine = service.onCreateEngine() as VideoWallpaperService.VideoEngine
        // The engine gets its own surface holder, as a host would pass on creation.
        engine.onCreate(engine.surfaceHolder)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every tap carries down time and event time 0.
     */
    private fun tap() = engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))

    @Test
    fun playsVideoLoopedMutedWhileVisible() {
        startEngine()
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowPlayer.state)
        assertTrue(player!!.isLooping)
        // Playback starts muted, with left volume 0.
        assertEquals(0f, shadowPlayer.leftVolume)

        engine.onVisibilityChanged(true)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.state)
        engine.onVisibilityChanged(false)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer.state)
    }

    @Test
    fun withoutVideoDrawsFallbackAndCreatesNoPlayer() {
        startEngine(withVideo = false)
        engine.onVisibilityChanged(true)
        // The create listener never fired, so no player exists.
        assertNull(player)
    }

    @Test
    fun followsBroadcastPreferencesAndWallpaperUpdates() {
        startEngine()
        val settingsChanged = Intent("com.example.ACTION_WALLPAPER_SETTINGS_CHANGED").setPackage(app.packageName)

        app.sendBroadcast(Intent(settingsChanged).putExtra("action_type", "mute_changed").putExtra("mute_audio", false))
        idle()
        assertEquals(1f, shadowPlayer.leftVolume)

        // This write goes straight to the preferences file, bypassing the broadcast and
        // WallpaperSettings, so the engine must follow the stored value itself.
        app.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE).edit().putBoolean("mute_audio", true).commit()
        idle()
        assertEquals(0f, shadowPlayer.leftVolume)

        WallpaperSettings(app).isMute = false
        idle()
        assertEquals(1f, shadowPlayer.leftVolume)

        val first = player
        app.sendBroadcast(Intent(settingsChanged).putExtra("action_type", "wallpaper_updated"))
        idle()
        // wallpaper_updated replaces the player with a new one that is already prepared.
        assertNotSame(first, player)
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowPlayer.state)
    }

    @Test
    fun doubleTapTogglesPauseOnlyWhenEnabled() {
        startEngine()
        engine.onVisibilityChanged(true)

        // One tap alone leaves playback running; the test expects the second tap to pause it.
        tap()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.state)
        tap()
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer.state)
        // Becoming visible again does not resume a video paused by tapping.
        engine.onVisibilityChanged(true)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer.state)
        tap()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.state)

        // With the setting off, a pair of taps changes nothing.
        WallpaperSettings(app).doubleTapPause = false
        idle()
        tap()
        tap()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.state)
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun scalesSurfaceForFitAndFill() {
        startEngine()
        engine.setFixedSizeAllowed(true)
        val holder = engine.surfaceHolder as BaseSurfaceHolder
        // A 1080×2400 frame, which is 360×800 dp at the xxhdpi factor of 3.
        holder.surfaceFrame.set(0, 0, 1080, 2400)
        // A 1920×1080 landscape video inside that portrait frame.
        ReflectionHelpers.setField(shadowPlayer, "videoWidth", 1920)
        ReflectionHelpers.setField(shadowPlayer, "videoHeight", 1080)

        WallpaperSettings(app).scaleMode = "FIT"
        idle()
        // FIT keeps the full width: 1080 × 1080 / 1920 = 607.5, truncated to 607.
        assertEquals(1080 to 607, holder.requestedWidth to holder.requestedHeight)
        // As on a device, the surface frame now takes the fixed size.
        holder.surfaceFrame.set(0, 0, holder.requestedWidth, holder.requestedHeight)

        WallpaperSettings(app).scaleMode = "FILL"
        idle()
        // FILL must cover the whole frame in both dimensions.
        assertTrue(holder.requestedWidth >= 1080 && holder.requestedHeight >= 2400)
    }
}
