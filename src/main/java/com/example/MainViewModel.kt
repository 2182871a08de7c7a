/*
 * Holds the UI state for picking a video wallpaper and its playback options, exposing each value
 * as a read-only StateFlow backed by a private MutableStateFlow. Option setters write through to
 * WallpaperSettings and then notify the wallpaper. Importing reads the picked video's name, size
 * and duration, copies it to a fixed active file in app storage and to a per-title history copy,
 * and records it in the settings history. It then publishes the metadata and a reload timestamp.
 * Reapplying a history entry copies its saved video back over the active file, and history copies
 * that match no listed entry are deleted after each import and on clear.
 */
package com.example

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Context is held for the whole life of the view model, so the factory passes the application
 * context.
 */
class MainViewModel(private val context: Context) : ViewModel() {
    private val settings = WallpaperSettings(context)

    // config states
    private val _scaleMode = MutableStateFlow(settings.scaleMode)
    val scaleMode: StateFlow<String> = _scaleMode.asStateFlow()

    private val _isMute = MutableStateFlow(settings.isMute)
    val isMute: StateFlow<Boolean> = _isMute.asStateFlow()

    private val _doubleTapPause = MutableStateFlow(settings.doubleTapPause)
    val doubleTapPause: StateFlow<Boolean> = _doubleTapPause.asStateFlow()

    // active wallpaper status
    private val _activeVideoTitle = MutableStateFlow<String?>(null)
    val activeVideoTitle: StateFlow<String?> = _activeVideoTitle.asStateFlow()

    private val _activeVideoSize = MutableStateFlow<String?>(null)
    val activeVideoSize: StateFlow<String?> = _activeVideoSize.asStateFlow()

    private val _activeVideoDuration = MutableStateFlow<String?>(null)
    val activeVideoDuration: StateFlow<String?> = _activeVideoDuration.asStateFlow()

    // history
    private val _historyList = MutableStateFlow(settings.getHistory())
    val historyList: StateFlow<List<HistoryItem>> = _historyList.asStateFlow()

    // upload processing status
    private val _isImporting = MutableStateFlow(false)
    val isImporting: StateFlow<Boolean> = _isImporting.asStateFlow()

    private val _importSuccess = MutableStateFlow(false)
    val importSuccess: StateFlow<Boolean> = _importSuccess.asStateFlow()

    private val _importError = MutableStateFlow<String?>(null)
    val importError: StateFlow<String?> = _importError.asStateFlow()

    // Wallpaper reload event
    private val _triggerLiveWallpaperReload = MutableStateFlow(0L)
    /**
     * Holds a timestamp rather than a flag, because StateFlow skips a value equal to the current
     * one; each new time makes collectors see a fresh reload.
     */
    val triggerLiveWallpaperReload: StateFlow<Long> = _triggerLiveWallpaperReload.asStateFlow()

    /**
     * Runs once at construction, so the status flows reflect a wallpaper that was imported in an
     * earlier session.
     */
    init {
        // Load active video stats if it already exists
        loadActiveWallpaperMetadata()
    }

    /**
     * Treats the first history entry as describing the active file. If the active file exists but
     * history is empty, it falls back to the file name, its measured size and "--:--". With no
     * active file, all three status values are cleared to null.
     */
    private fun loadActiveWallpaperMetadata() {
        val activeFile = File(context.filesDir, "active_wallpaper.mp4")
        if (activeFile.exists()) {
            val currentHistory = settings.getHistory()
            if (currentHistory.isNotEmpty()) {
                val latest = currentHistory.first()
                _activeVideoTitle.value = latest.title
                _activeVideoSize.value = latest.size
                _activeVideoDuration.value = latest.duration
            } else {
                _activeVideoTitle.value = "active_wallpaper.mp4"
                _activeVideoSize.value = formatFileSize(activeFile.length())
                _activeVideoDuration.value = "--:--"
            }
        } else {
            _activeVideoTitle.value = null
            _activeVideoSize.value = null
            _activeVideoDuration.value = null
        }
    }

    /**
     * Each setter persists the value first, then updates the flow, then notifies, so the wallpaper
     * reads the new setting when notified.
     */
    fun setScaleMode(mode: String) {
        settings.scaleMode = mode
        _scaleMode.value = mode
        settings.notifyWallpaperUpdated()
    }

    fun setMute(mute: Boolean) {
        settings.isMute = mute
        _isMute.value = mute
        settings.notifyWallpaperUpdated()
    }

    fun setDoubleTapPause(enabled: Boolean) {
        settings.doubleTapPause = enabled
        _doubleTapPause.value = enabled
        settings.notifyWallpaperUpdated()
    }

    /**
     * The three import flags are reset before any work, so a stale success or error from an
     * earlier pick is not shown while this one runs. All file and metadata work runs on the IO
     * dispatcher. Any exception inside yields a null result, which becomes the "import_failed"
     * error instead of a crash.
     */
    fun importSelectedVideo(uri: Uri) {
        viewModelScope.launch {
            _isImporting.value = true
            _importError.value = null
            _importSuccess.value = false

            val result = withContext(Dispatchers.IO) {
                try {
                    // 1. Determine Content Name
                    var fileName = "video_${System.currentTimeMillis() / 1000}.mp4"
                    var fileSize: String = "Unknown Size"

                    // The query may return null or no row; then the time-based default name and
                    // "Unknown Size" are kept.
                    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            if (nameIndex != -1) {
                                val nameCandidate = cursor.getString(nameIndex)
                                if (!nameCandidate.isNullOrEmpty()) {
                                    fileName = nameCandidate
                                }
                            }
                            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                            if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                                val sizeBytes = cursor.getLong(sizeIndex)
                                fileSize = formatFileSize(sizeBytes)
                            }
                        }
                    }

                    // 2. Extract Duration
                    var durationString: String = "--:--"
                    // A duration failure is only logged and does not stop the import; the duration
                    // then stays "--:--".
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(context, uri)
                        val durationMsStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        val durationMs = durationMsStr?.toLongOrNull()
                        if (durationMs != null) {
                            durationString = formatDuration(durationMs)
                        }
                    } catch (e: Exception) {
                        Log.e("MainViewModel", "Could not extract metadata duration", e)
                    } finally {
                        try {
                            retriever.release()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // 3. Copy file to filesDir
                    val activeFile = File(context.filesDir, "active_wallpaper.mp4")
                    // The elvis throw fires only when openInputStream returns null, since the copy
                    // inside returns a byte count.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(activeFile).use { output ->
                            input.copyTo(output)
                        }
                    } ?: throw Exception("Failed to open input stream for picked media.")

                    // Check validity of copied file
                    if (!activeFile.exists() || activeFile.length() <= 0L) {
                        throw Exception("File copy succeeded but final disk file remains empty.")
                    }

                    // Sync actual sizes post copy if we failed to load pre-query
                    if (fileSize == "Unknown Size" || fileSize.isEmpty()) {
                        fileSize = formatFileSize(activeFile.length())
                    }

                    // 4. Save metadata to settings, and the video under its history entry
                    activeFile.copyTo(historyCopy(fileName), overwrite = true)
                    settings.addHistoryItem(fileName, fileSize, durationString)
                    // Runs after addHistoryItem, so copies for any entries the settings no longer
                    // return are removed.
                    deleteUnlistedHistoryCopies()

                    // 5. Notify so the live wallpaper picks up the change
                    settings.notifyWallpaperUpdated()

                    return@withContext Triple(fileName, fileSize, durationString)
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Error copying and importing video", e)
                    return@withContext null
                }
            }

            // Back on the caller's dispatcher, the flows are updated only after the IO work
            // finishes.
            _isImporting.value = false
            if (result != null) {
                val (title, size, duration) = result
                _activeVideoTitle.value = title
                _activeVideoSize.value = size
                _activeVideoDuration.value = duration
                _historyList.value = settings.getHistory()
                _importSuccess.value = true

                // trigger reload of LiveWallpaper
                _triggerLiveWallpaperReload.value = System.currentTimeMillis()
            } else {
                _importError.value = "import_failed"
            }
        }
    }

    /**
     * If the entry's copy is missing, the active file is left unchanged, but the metadata, history
     * order and reload trigger are still updated. Copy errors are logged, not rethrown.
     */
    fun reapplyHistoryDataState(item: HistoryItem) {
        // The entry's own copy goes back into the active file, so the wallpaper plays the clip
        // that is shown.
        try {
            val copy = historyCopy(item.title)
            if (copy.exists()) copy.copyTo(File(context.filesDir, "active_wallpaper.mp4"), overwrite = true)
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error restoring history video", e)
        }
        _activeVideoTitle.value = item.title
        _activeVideoSize.value = item.size
        _activeVideoDuration.value = item.duration
        settings.addHistoryItem(item.title, item.size, item.duration)
        _historyList.value = settings.getHistory()
        settings.notifyWallpaperUpdated()

        _triggerLiveWallpaperReload.value = System.currentTimeMillis()
    }

    /**
     * History is cleared in settings before the cleanup runs, so every "history_" file in the
     * files directory is deleted.
     */
    fun clearHistory() {
        settings.clearHistory()
        deleteUnlistedHistoryCopies()
        _historyList.value = emptyList()
    }

    /**
     * Each history entry keeps a copy of its video, named from its title, which is unique in the
     * history list.
     */
    private fun historyCopy(title: String) =
        File(context.filesDir, "history_${UUID.nameUUIDFromBytes(title.toByteArray())}.mp4")

    private fun deleteUnlistedHistoryCopies() {
        val listed = settings.getHistory().map { historyCopy(it.title).name }
        // listFiles returns null when the directory cannot be listed, so nothing is deleted in
        // that case.
        context.filesDir.listFiles { file -> file.name.startsWith("history_") && file.name !in listed }?.forEach { it.delete() }
    }

    /**
     * Resets both result flags so a shown success or error message is not raised again.
     */
    fun clearResultToastStatus() {
        _importSuccess.value = false
        _importError.value = null
    }

    /**
     * The unit index comes from log base 1024 of the size, truncated: 1536 bytes gives
     * log10(1536)/log10(1024) ≈ 1.06, index 1, and 1536/1024 = 1.5, so "1.5 KB".
     */
    private fun formatFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        val digitGroups = (Math.log10(size.toDouble()) / Math.log10(1024.0)).toInt()
        return String.format("%.1f %s", size / Math.pow(1024.0, digitGroups.toDouble()), units[digitGroups])
    }

    /**
     * Hours appear only when non-zero and are not wrapped: 3,725,000 ms gives "01:02:05", while
     * 65,000 ms gives "01:05".
     */
    private fun formatDuration(ms: Long): String {
        val seconds = (ms / 1000) % 60
        val minutes = (ms / (1000 * 60)) % 60
        val hours = (ms / (1000 * 60 * 60))

        return if (hours > 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }
}
