/*
 * Describes one mood theme: its card look and the queries each music source uses.
 */
package com.beldania.moodmusic

data class MusicTheme(
    val name: String,
    val emoji: String,
    val ytQuery: String,
    val tags: List<String>,
    val c1: Long,
    val c2: Long,
    val language: String? = null,
    val jamendoTags: List<String> = emptyList(),
    val extraFolders: List<String> = emptyList(),
)
