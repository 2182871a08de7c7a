/*
 * Stores wallpaper settings and a short history of chosen videos in the "wallpaper_settings"
 * preferences, and notifies running wallpaper engines of changes. Each setter writes its
 * preference with apply, then sends a broadcast limited to this package that carries an action
 * type plus all three current setting values. The history is one JSON list serialized with Moshi
 * under a single key.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class WallpaperSettings(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val listType = Types.newParameterizedType(List::class.java, HistoryItem::class.java)
    /**
     * Moshi's Kotlin reflection adapter converts between the stored JSON string and a list of
     * HistoryItem.
     */
    private val adapter: JsonAdapter<List<HistoryItem>> = moshi.adapter<List<HistoryItem>>(listType)


    var scaleMode: String
        get() = prefs.getString("scale_mode", "FILL") ?: "FILL"
        set(value) {
            prefs.edit().putString("scale_mode", value).apply()
            sendSettingsBroadcast("scale_mode_changed")
        }

    var isMute: Boolean
        get() = prefs.getBoolean("mute_audio", true)
        set(value) {
            prefs.edit().putBoolean("mute_audio", value).apply()
            sendSettingsBroadcast("mute_changed")
        }

    var doubleTapPause: Boolean
        get() = prefs.getBoolean("double_tap_pause", true)
        set(value) {
            prefs.edit().putBoolean("double_tap_pause", value).apply()
            sendSettingsBroadcast("double_tap_changed")
        }

    /**
     * A missing key and unparseable JSON both give an empty list rather than an error.
     */
    fun getHistory(): List<HistoryItem> {
        val json = prefs.getString("history_list", null) ?: return emptyList()
        return try {
            adapter.fromJson(json) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Example: re-adding an existing title moves it to the front with a new timestamp, and adding
     * a ninth distinct title drops the last, oldest entry.
     */
    fun addHistoryItem(title: String, size: String, duration: String) {
        val list = getHistory().toMutableList()
        // Remove duplicates with same title
        list.removeAll { it.title == title }

        // Add to top of list
        list.add(0, HistoryItem(title, size, duration, System.currentTimeMillis()))

        // Keep only most recent 8 items
        if (list.size > 8) {
            list.removeAt(list.lastIndex)
        }

        try {
            val json = adapter.toJson(list)
            prefs.edit().putString("history_list", json).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearHistory() {
        prefs.edit().remove("history_list").apply()
    }

    fun notifyWallpaperUpdated() {
        // A fresh timestamp changes the value on every call, so the preference listener always
        // sees a change.
        prefs.edit().putLong("active_wallpaper_updated", System.currentTimeMillis()).apply()
        sendSettingsBroadcast("wallpaper_updated")
    }

    private fun sendSettingsBroadcast(actionType: String) {
        try {
            val intent = Intent("com.example.ACTION_WALLPAPER_SETTINGS_CHANGED").apply {
                putExtra("action_type", actionType)
                // apply updates the in-memory values before returning, so these getters already
                // read the value the setter just wrote.
                putExtra("scale_mode", scaleMode)
                putExtra("mute_audio", isMute)
                putExtra("double_tap_pause", doubleTapPause)
                // Limiting the intent to this package keeps it from other apps.
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
