/*
 * Plays a looping video file from app storage as a live wallpaper, and draws a gradient-and-text
 * screen instead when no file exists or playback fails. Each VideoEngine owns at most one
 * MediaPlayer. preparePlayer rebuilds it and releasePlayer tears it down, while lifecycle
 * callbacks for visibility and surface create, change or destroy either rebuild it or resync play
 * state and scaling. Scale mode, mute and double-tap pause are cached in fields that two sources
 * keep current: a listener on the shared "wallpaper_settings" preferences and a broadcast carrying
 * the same values as extras. Both sources lead to the same actions: rescale the surface, reapply
 * volume, or reload the video path and rebuild the player.
 */
package com.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.media.MediaPlayer
import android.os.Build
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.MotionEvent
import android.view.SurfaceHolder
import java.io.File

class VideoWallpaperService : WallpaperService() {

    /**
     * The system may create several engines at once, and each one gets its own player, cached
     * settings and receiver.
     */
    override fun onCreateEngine(): Engine {
        return VideoEngine()
    }

    inner class VideoEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Null when no video is loaded or after release; preparePlayer assigns it only after
         * prepareAsync has been queued without throwing.
         */
        private var mediaPlayer: MediaPlayer? = null
        private var videoPath: String? = null
        /**
         * Mirrors the last onVisibilityChanged value; playback starts only while this is true and
         * isPausedByUser is false.
         */
        private var isVisible = false
        /**
         * Changed only by togglePlayPause and never reset, so a user pause survives visibility
         * changes and player rebuilds.
         */
        private var isPausedByUser = false

        // Cached settings values
        private var currentScaleMode = "FILL"
        private var currentMute = true
        private var currentDoubleTapPause = true

        /**
         * Time of the previous ACTION_DOWN in milliseconds, compared with the next one to detect a
         * double tap.
         */
        private var lastTapTime = 0L
        private var sharedPreferences: SharedPreferences? = null

        private val settingsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == "com.example.ACTION_WALLPAPER_SETTINGS_CHANGED") {
                    // A missing extra yields an empty type, which matches no branch below, so only
                    // the cached fields change.
                    val type = intent.getStringExtra("action_type") ?: ""
                    
                    // Sync variables from intent
                    currentScaleMode = intent.getStringExtra("scale_mode") ?: currentScaleMode
                    // Each extra falls back to the current cached value when absent, so a
                    // broadcast without some extras leaves those settings unchanged.
                    currentMute = intent.getBooleanExtra("mute_audio", currentMute)
                    currentDoubleTapPause = intent.getBooleanExtra("double_tap_pause", currentDoubleTapPause)

                    Log.d("VideoWallpaper", "Multiprocess Broadcast: type=$type, mute=$currentMute, scale=$currentScaleMode")

                    // Types not listed, such as "double_tap_changed", need no action here, because
                    // the cached flag was already updated above and is read on the next touch.
                    when (type) {
                        "scale_mode_changed" -> {
                            updateVideoScaling()
                        }
                        "mute_changed" -> {
                            mediaPlayer?.let { applyVolumeSettings(it) }
                        }
                        "wallpaper_updated" -> {
                            initVideoPath()
                            preparePlayer()
                        }
                    }
                }
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // Uses the same file name and keys as WallpaperSettings, so the listener registered
            // next sees changes to scale_mode, mute_audio, double_tap_pause and
            // active_wallpaper_updated.
            sharedPreferences = getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE)
            sharedPreferences?.registerOnSharedPreferenceChangeListener(this)

            // Load initial cached settings values
            currentScaleMode = sharedPreferences?.getString("scale_mode", "FILL") ?: "FILL"
            currentMute = sharedPreferences?.getBoolean("mute_audio", true) ?: true
            currentDoubleTapPause = sharedPreferences?.getBoolean("double_tap_pause", true) ?: true

            // Register cross-process broadcast receiver
            try {
                val filter = IntentFilter("com.example.ACTION_WALLPAPER_SETTINGS_CHANGED")

                // This registers on the service context so the receiver outlives nothing but this
                // engine; it is unregistered in onDestroy.
                // From Android 13 a flag is required; it is not exported, so only this app's own
                // processes can deliver to it. Before that, the signature permission keeps other
                // apps from sending.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this@VideoWallpaperService.registerReceiver(settingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    this@VideoWallpaperService.registerReceiver(settingsReceiver, filter, "com.example.permission.WALLPAPER_SETTINGS", null)
                }
            } catch (e: Exception) {
                Log.e("VideoWallpaper", "Error registering receiver", e)
            }

            // Without this, onTouchEvent receives no taps and double-tap pause cannot work.
            setTouchEventsEnabled(true)
            // The path must be resolved before the player is built, because preparePlayer reads
            // videoPath and draws the fallback when it is null.
            initVideoPath()
            preparePlayer()
        }

        /**
         * Looks for one fixed file name in the app's files directory; a missing file sets
         * videoPath to null, which preparePlayer treats as "show fallback".
         */
        fun initVideoPath() {
            val videoFile = File(filesDir, "active_wallpaper.mp4")
            videoPath = if (videoFile.exists()) videoFile.absolutePath else null
        }

        fun preparePlayer() {
            // Releasing first means repeated calls from visibility, surface and settings events
            // replace the player instead of adding another one on the same surface.
            releasePlayer()

            val path = videoPath
            if (path == null) {
                val holder = surfaceHolder
                if (holder != null) {
                    drawFallbackTheme(holder)
                }
                return
            }

            // Preparation is asynchronous. The listeners below do scaling, volume and start once
            // the player is prepared, and mediaPlayer is assigned after prepareAsync so that
            // updateVideoScaling, which reads the field, finds it then.
            val player = MediaPlayer()
            try {
                player.apply {
                    setDataSource(path)
                    setSurface(surfaceHolder.surface)
                    // Looping replays the clip endlessly, so no completion handling is needed.
                    isLooping = true

                    setOnPreparedListener { mp ->
                        updateVideoScaling()
                        applyVolumeSettings(mp)
                        // Visibility or the user pause may have changed during preparation, so
                        // start only if both still allow it.
                        if (isVisible && !isPausedByUser) {
                            mp.start()
                        }
                    }

                    // Video dimensions can arrive or change after prepare, so the surface size is
                    // recomputed on each report.
                    setOnVideoSizeChangedListener { _, _, _ ->
                        updateVideoScaling()
                    }

                    setOnErrorListener { _, what, extra ->
                        Log.e("VideoWallpaper", "MediaPlayer Error: what=$what extra=$extra")
                        // The failed player lets go of the surface so the fallback can lock it; a
                        // later visibility or surface event retries.
                        releasePlayer()
                        val holder = surfaceHolder
                        if (holder != null) {
                            drawFallbackTheme(holder)
                        }
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call an OnCompletionListener.
                        true // Handled
                    }

                    prepareAsync()
                }
                mediaPlayer = player
            } catch (e: Exception) {
                Log.e("VideoWallpaper", "Error preparing media player", e)
                // The local player was never stored in mediaPlayer, so releasePlayer cannot reach
                // it and it is released here directly.
                player.release()
                val holder = surfaceHolder
                if (holder != null) {
                    drawFallbackTheme(holder)
                }
            }
        }

        private fun releasePlayer() {
            try {
                mediaPlayer?.apply {
                    // stop may throw in some player states; release still runs and the catch lets
                    // mediaPlayer be cleared.
                    try {
                        stop()
                    } finally {
                        release()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mediaPlayer = null
        }

        /**
         * Volume is either silence (0f) or full (1f) on both channels, with no level in between.
         */
        fun applyVolumeSettings(mp: MediaPlayer) {
            if (currentMute) {
                mp.setVolume(0f, 0f)
            } else {
                mp.setVolume(1f, 1f)
            }
        }

        /**
         * Early calls return without effect until a player and surface exist and the video reports
         * positive dimensions; the prepared and size-change callbacks call it again later.
         */
        fun updateVideoScaling() {
            val mp = mediaPlayer ?: return
            val holder = surfaceHolder ?: return
            val videoWidth = mp.videoWidth
            val videoHeight = mp.videoHeight

            if (videoWidth <= 0 || videoHeight <= 0) {
                return
            }

            // The screen, not the surface frame, which keeps the last fixed size once one is set.
            val screenWidth = resources.displayMetrics.widthPixels
            val screenHeight = resources.displayMetrics.heightPixels

            if (screenWidth <= 0 || screenHeight <= 0) {
                return
            }

            try {
                // Scale mode strings other than STRETCH, FIT and FILL leave the surface size
                // untouched.
                when (currentScaleMode) {
                    "STRETCH" -> {
                        // Reset to full size surfaces
                        holder.setSizeFromLayout()
                    }
                    "FIT" -> {
                        // FIT takes the smaller ratio so the whole video fits. Example: a
                        // 1080x2400 screen and a 1920x1080 video give ratios 0.5625 and about
                        // 2.22; 0.5625 wins, giving 1080x607 after truncation.
                        val hRatio = screenWidth.toFloat() / videoWidth.toFloat()
                        val vRatio = screenHeight.toFloat() / videoHeight.toFloat()
                        val ratio = minOf(hRatio, vRatio)

                        val targetWidth = (videoWidth.toFloat() * ratio).toInt()
                        val targetHeight = (videoHeight.toFloat() * ratio).toInt()

                        holder.setFixedSize(targetWidth, targetHeight)
                    }
                    "FILL" -> {
                        // FILL takes the larger ratio so neither side falls short of the screen.
                        // Example: a 1080x2400 screen and a 1920x1080 video use about 2.22, giving
                        // roughly 4266x2400.
                        val hRatio = screenWidth.toFloat() / videoWidth.toFloat()
                        val vRatio = screenHeight.toFloat() / videoHeight.toFloat()
                        val ratio = maxOf(hRatio, vRatio)

                        val targetWidth = (videoWidth.toFloat() * ratio).toInt()
                        val targetHeight = (videoHeight.toFloat() * ratio).toInt()

                        holder.setFixedSize(targetWidth, targetHeight)
                    }
                }
            } catch (e: Exception) {
                Log.e("VideoWallpaper", "Error resizing surface", e)
            }
        }

        /**
         * Starts or pauses the player to match isVisible and isPausedByUser; the isPlaying checks
         * skip start or pause calls that would change nothing.
         */
        private fun applyPlayState() {
            val mp = mediaPlayer ?: return
            if (isVisible && !isPausedByUser) {
                if (!mp.isPlaying) {
                    try {
                        mp.start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                if (mp.isPlaying) {
                    try {
                        mp.pause()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * With no player (never built, missing file, or released after an error), any visibility
         * change retries preparePlayer, which prepares even while hidden but starts only when
         * visible.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            isVisible = visible
            val mp = mediaPlayer
            if (mp == null) {
                preparePlayer()
            } else {
                applyPlayState()
            }
        }

        /**
         * An existing player is pointed at the new surface; if that throws, the player is rebuilt
         * from scratch.
         */
        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            val mp = mediaPlayer
            if (mp == null) {
                preparePlayer()
            } else {
                try {
                    mp.setSurface(holder.surface)
                } catch (e: Exception) {
                    preparePlayer()
                }
            }
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // Rescales against the current screen size whenever the surface size or format
            // changes.
            updateVideoScaling()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Detaches before super so the player stops rendering into a surface that is going
            // away; onSurfaceCreated attaches it again.
            mediaPlayer?.setSurface(null)
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            try {
                // Each registration made in onCreate is undone here: receiver, player and
                // preference listener.
                this@VideoWallpaperService.unregisterReceiver(settingsReceiver)
            } catch (e: Exception) {
                Log.e("VideoWallpaper", "Error unregistering receiver", e)
            }
            releasePlayer()
            sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
            super.onDestroy()
        }

        override fun onTouchEvent(event: MotionEvent) {
            // Check cached double tap pause preference before calling super
            if (!currentDoubleTapPause) {
                super.onTouchEvent(event)
                return
            }

            if (event.action == MotionEvent.ACTION_DOWN) {
                val currentTime = System.currentTimeMillis()
                // Any two ACTION_DOWN events under 350 ms apart toggle. Example: downs at 1000,
                // 1300 and 1500 ms toggle twice, because lastTapTime becomes 1300 and 1500 − 1300
                // = 200.
                if (currentTime - lastTapTime < 350) { // 350ms double-tap timeout
                    togglePlayPause()
                }
                lastTapTime = currentTime
            }
            super.onTouchEvent(event)
        }

        /**
         * Without a player nothing flips, so isPausedByUser cannot change while no video is
         * loaded. A resume while hidden waits for onVisibilityChanged to start playback through
         * applyPlayState.
         */
        private fun togglePlayPause() {
            val mp = mediaPlayer ?: return
            isPausedByUser = !isPausedByUser
            if (isPausedByUser) {
                if (mp.isPlaying) {
                    mp.pause()
                }
            } else {
                if (isVisible && !mp.isPlaying) {
                    mp.start()
                }
            }
        }

        /**
         * Reacts to the same changes as the broadcast receiver when they arrive through the
         * preferences listener; unrelated keys such as history_list fall through without effect.
         */
        override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
            if (prefs == null) return
            when (key) {
                "scale_mode" -> {
                    currentScaleMode = prefs.getString("scale_mode", "FILL") ?: "FILL"
                    updateVideoScaling()
                }
                "mute_audio" -> {
                    currentMute = prefs.getBoolean("mute_audio", true)
                    mediaPlayer?.let { applyVolumeSettings(it) }
                }
                "double_tap_pause" -> {
                    currentDoubleTapPause = prefs.getBoolean("double_tap_pause", true)
                }
                "active_wallpaper_updated" -> {
                    initVideoPath()
                    preparePlayer()
                }
            }
        }

        /**
         * Locks the surface canvas, paints a vertical dark gradient, three concentric ring
         * outlines and two centred lines of text, then posts the result; if lockCanvas returns
         * null, nothing is drawn.
         */
        private fun drawFallbackTheme(holder: SurfaceHolder) {
            var canvas: Canvas? = null
            try {
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    val paint = Paint()

                    // 1. Draw background gradient
                    val gradient = LinearGradient(
                        0f, 0f, 0f, canvas.height.toFloat(),
                        Color.parseColor("#121824"),
                        Color.parseColor("#0F131E"),
                        Shader.TileMode.CLAMP
                    )
                    paint.shader = gradient
                    canvas.drawRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), paint)

                    // 2. Draw concentric circle outlines
                    val circlePaint = Paint()
                    circlePaint.color = Color.parseColor("#1E293B")
                    circlePaint.style = Paint.Style.STROKE
                    circlePaint.strokeWidth = 3f
                    // Setting alpha after color overrides the color's own alpha; 50 of 255 keeps
                    // the rings faint.
                    circlePaint.alpha = 50
                    circlePaint.isAntiAlias = true

                    // Radii are fixed pixel values rather than fractions of the canvas, so on
                    // small canvases the outer rings can extend past the edges.
                    canvas.drawCircle(canvas.width / 2f, canvas.height / 2f, 200f, circlePaint)
                    canvas.drawCircle(canvas.width / 2f, canvas.height / 2f, 350f, circlePaint)
                    canvas.drawCircle(canvas.width / 2f, canvas.height / 2f, 500f, circlePaint)

                    // 3. Draw text
                    val textPaint = Paint()
                    textPaint.color = Color.WHITE
                    textPaint.alpha = 140
                    textPaint.textSize = 38f
                    textPaint.isAntiAlias = true
                    textPaint.textAlign = Paint.Align.CENTER

                    val txt1 = "خلفيات الفيديو الحرة • انقر لاختيار فيديو"
                    val txt2 = "Video Wallpaper • Choose a video to start"

                    // The baselines sit 20 px above and 40 px below the centre, 60 px apart.
                    canvas.drawText(txt1, canvas.width / 2f, canvas.height / 2f - 20f, textPaint)
                    canvas.drawText(txt2, canvas.width / 2f, canvas.height / 2f + 40f, textPaint)
                }
            } catch (e: Exception) {
                Log.e("VideoWallpaper", "Error drawing fallback canvas", e)
            } finally {
                // Unlocking only after a successful lock, and in finally, posts the canvas even if
                // drawing threw partway.
                if (canvas != null) {
                    try {
                        holder.unlockCanvasAndPost(canvas)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }
}
