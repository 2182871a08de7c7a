/*
 * Builds the launcher screen in code and connects it to MainViewModel both ways. Clicks, checkbox
 * and radio changes, and the picked video Uri call view model methods. Coroutines started in
 * MainScope collect the view model's StateFlows and push them into the details text, progress bar,
 * toasts, history rows and preview. Every settings control is set to its stored value before its
 * listener is attached, so building the screen writes nothing back. onDestroy cancels those
 * collectors before it clears the view model store.
 */
package com.example

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The launcher screen. Views are built in code because R has no layout or view ids.
 */
class MainActivity : Activity() {

    /**
     * A plain Activity has no ViewModelStore of its own, so this instance owns one, and each new
     * activity instance gets a new view model.
     */
    private val viewModelStore = ViewModelStore()
    /**
     * MainScope runs on the main dispatcher, so every collector below may touch views directly.
     */
    private val scope = MainScope()
    private lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is cleared in onDestroy, which ends viewModelScope with this activity.
        viewModel = ViewModelProvider(viewModelStore, MainViewModelFactory(this))[MainViewModel::class.java]

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Views are appended to root in call order, so the order of these helper calls is the
        // on-screen order.
        fun label(text: Int) = TextView(this).apply { setText(text) }.also { root.addView(it) }
        fun button(text: Int, onClick: () -> Unit) =
            Button(this).apply { setText(text); setOnClickListener { onClick() } }.also { root.addView(it) }

        // Active wallpaper
        label(R.string.active_wallpaper_title)
        val details = TextView(this).also { root.addView(it) }
        val selectButton = button(R.string.select_video) {
            // The result comes back to onActivityResult under PICK_VIDEO.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK_VIDEO)
        }
        val progress = ProgressBar(this).also { root.addView(it) }

        // Settings: each control starts at the stored value before its listener is set
        label(R.string.settings)
        label(R.string.scale_mode)
        val scaleGroup = RadioGroup(this).also { root.addView(it) }
        // Each radio keeps its mode string in its tag, and the group listener reads it back from
        // there.
        SCALE_MODES.forEach { (mode, text) ->
            val radio = RadioButton(this).apply { setText(text); tag = mode }
            scaleGroup.addView(radio)
            // It is checked before the group listener exists, so restoring the stored mode never
            // calls setScaleMode; a stored mode that matches none of the three leaves every radio
            // unchecked.
            radio.isChecked = mode == viewModel.scaleMode.value
        }
        // A cleared group reports id -1, for which findViewById returns null, so nothing is
        // stored.
        scaleGroup.setOnCheckedChangeListener { group, id ->
            group.findViewById<View>(id)?.let { viewModel.setScaleMode(it.tag as String) }
        }
        fun checkBox(text: Int, stored: Boolean, onChange: (Boolean) -> Unit) = CheckBox(this).apply {
            setText(text)
            // Set before the listener is attached, for the same reason as the radio buttons.
            isChecked = stored
            setOnCheckedChangeListener { _, checked -> onChange(checked) }
        }.also { root.addView(it) }
        checkBox(R.string.mute_audio, viewModel.isMute.value, viewModel::setMute)
        checkBox(R.string.double_tap_pause, viewModel.doubleTapPause.value, viewModel::setDoubleTapPause)

        // History
        label(R.string.history)
        val historyList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { root.addView(it) }
        button(R.string.clear_history) { viewModel.clearHistory() }

        button(R.string.set_wallpaper) {
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, VideoWallpaperService::class.java)
            )
            // If no activity can handle the live wallpaper intent, a toast is shown and the
            // exception does not escape the click.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.set_wallpaper_failed, Toast.LENGTH_SHORT).show()
            }
        }

        // Preview
        label(R.string.preview)
        val preview = VideoView(this).also { root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 600)) }
        preview.setOnPreparedListener { it.isLooping = true }

        setContentView(ScrollView(this).apply { addView(root) })

        // combine emits whenever any of the three flows changes. A null title shows the
        // placeholder; otherwise the title, size and duration appear on three lines, e.g.
        // clip.mp4, Size: 1.5 MB, Duration: 02:05.
        scope.launch {
            combine(viewModel.activeVideoTitle, viewModel.activeVideoSize, viewModel.activeVideoDuration) { title, size, duration ->
                if (title == null) getString(R.string.no_video_selected)
                else "$title\n${getString(R.string.file_size)}: $size\n${getString(R.string.duration)}: $duration"
            }.collect { details.text = it }
        }
        viewModel.isImporting.show { importing ->
            progress.visibility = if (importing) View.VISIBLE else View.GONE
            // The select button is disabled while an import runs, so a second pick cannot start.
            selectButton.isEnabled = !importing
        }
        // Both result toasts go through toastResult, which calls clearResultToastStatus right
        // after showing the toast.
        viewModel.importSuccess.show { success ->
            if (success) toastResult(R.string.video_copied_success)
        }
        viewModel.importError.show { error ->
            if (error != null) toastResult(R.string.video_copied_failed)
        }
        // Each emission replaces every row. A row reads title • size • duration, and tapping it
        // asks the view model to reapply that entry.
        viewModel.historyList.show { items ->
            historyList.removeAllViews()
            items.forEach { item ->
                historyList.addView(TextView(this).apply {
                    text = "${item.title} • ${item.size} • ${item.duration}"
                    setPadding(0, 16, 0, 16)
                    setOnClickListener { viewModel.reapplyHistoryDataState(item) }
                })
            }
        }
        viewModel.triggerLiveWallpaperReload.show {
            // Each emission reloads the preview from the fixed active file path. When that file is
            // missing, the preview keeps whatever it had.
            val video = File(filesDir, "active_wallpaper.mp4")
            if (video.exists()) {
                preview.setVideoPath(video.absolutePath)
                preview.start()
            }
        }
    }

    private fun <T> StateFlow<T>.show(action: (T) -> Unit) {
        scope.launch { collect { action(it) } }
    }

    private fun toastResult(text: Int) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
        viewModel.clearResultToastStatus()
    }

    /**
     * Plain Activity lacks the activity result API, so this deprecated callback receives the
     * picker result.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data is null when the picker is cancelled or returns nothing. Results for other request
        // codes are ignored.
        val uri = data?.data
        if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && uri != null) {
            viewModel.importSelectedVideo(uri)
        }
    }

    override fun onDestroy() {
        // The collectors stop first, so none of them updates views of a destroyed activity.
        // Clearing the store then calls onCleared on the view model.
        scope.cancel()
        viewModelStore.clear()
        super.onDestroy()
    }

    companion object {
        private const val PICK_VIDEO = 1
        /**
         * Each pair is a stored mode string and its label. The list order is the radio button
         * order.
         */
        private val SCALE_MODES = listOf(
            "FIT" to R.string.scale_fit,
            "FILL" to R.string.scale_fill,
            "STRETCH" to R.string.scale_stretch
        )
    }
}
