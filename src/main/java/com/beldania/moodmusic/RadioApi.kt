/*
 * Builds a shuffled, de-duplicated list of playable radio stations for a set of tags by querying
 * the radio-browser JSON API once per tag. fetchStations builds each search path and hands it to
 * get, which tries each mirror host in turn and returns the first successful body. Each JSON entry
 * becomes a private Station record, and the records are then turned into media3 MediaItems.
 * Stations are keyed by UUID, or by stream URL when no UUID is given, so one station returned for
 * several tags is kept only once.
 */
package com.beldania.moodmusic

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException

object RadioApi {

    // 미러를 순서대로 시도
    private val MIRRORS = listOf("de1", "at1", "nl1", "fi1")

    /** 태그 배열 → MediaItem 목록 */
    @Throws(UnsupportedEncodingException::class, JSONException::class)
    fun fetchStations(tags: List<String>, language: String? = null): List<MediaItem> {
        // Shared across all tags; add returns false for an ID already kept, so the first tag that
        // returns a station decides its entry.
        val seen = mutableSetOf<String>()
        val all  = mutableListOf<Station>()
        // Empty when language is null, so the query then has no language filter.
        val langParam = language?.let { "&language=${java.net.URLEncoder.encode(it,"UTF-8")}" } ?: ""
        for (tag in tags) {
            val encoded = java.net.URLEncoder.encode(tag, "UTF-8")
            // Null means every mirror failed, so this tag is skipped rather than failing the whole
            // call; each tag adds at most 50 entries.
            val json = get("stations/search?tag=$encoded${langParam}&hidebroken=true&order=votes&reverse=true&limit=50")
                ?: continue
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o   = arr.getJSONObject(i)
                // url_resolved is preferred over url, and entries with neither are dropped.
                val url = o.optString("url_resolved").ifBlank { o.optString("url") }
                if (url.isBlank()) continue
                val id = o.optString("stationuuid").ifBlank { url }
                if (seen.add(id)) {
                    all.add(Station(
                        id      = id,
                        name    = o.optString("name").trim(),
                        url     = url,
                        favicon = o.optString("favicon")
                    ))
                }
            }
        }
        // The list is shuffled after merging, so the per-tag vote order does not carry into the
        // result.
        all.shuffle()
        return all.map { s ->
            val meta = MediaMetadata.Builder()
                .setTitle(s.name).setArtist(s.name)
                .apply { if (s.favicon.isNotBlank()) setArtworkUri(Uri.parse(s.favicon)) }
                .build()
            MediaItem.Builder()
                .setUri(s.url)
                .setMediaId(s.id)
                .setMediaMetadata(meta)
                .build()
        }
    }

    /**
     * Returns the body of the first mirror that answers 200; a non-200 status or any exception
     * moves on to the next mirror, and null comes back only when all of them fail.
     */
    private fun get(path: String): String? {
        for (mirror in MIRRORS) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("https://$mirror.api.radio-browser.info/json/$path")
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5000
                    readTimeout    = 8000
                    setRequestProperty("User-Agent", "MoodMusic/1.0")
                }
                if (conn.responseCode == 200)
                    // The return runs inside try, so finally still disconnects the connection.
                    return conn.inputStream.bufferedReader().use { it.readText() }
            } catch (_: Exception) { } finally { conn?.disconnect() }
        }
        return null
    }

    private data class Station(val id: String, val name: String, val url: String, val favicon: String)
}
