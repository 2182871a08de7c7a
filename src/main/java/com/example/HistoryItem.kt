/*
 * Holds one history entry's display strings and a long timestamp.
 */
package com.example

data class HistoryItem(
    val title: String,
    val size: String,
    val duration: String,
    val timestamp: Long
)
