/*
 * Fetches popular tracks from the Jamendo v3.0 tracks endpoint for a tag list and turns them into
 * shuffled Media3 MediaItems. fetchTracks URL-encodes the tags once and tries up to three page
 * offsets through query. query gets the raw JSON body from get and maps each result that has an
 * audio URL to a MediaItem. A connection error or non-200 status makes get return null, which
 * query turns into an empty list, so fetchTracks moves on to its next attempt.
 */
package com.beldania.moodmusic

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random
import org.json.JSONObject

object JamendoApi {

    const val CLIENT_ID = "YOUR_JAMENDO_CLIENT_ID"

    /** 랜덤 오프셋으로 곡 목록 가져오기 (오프셋을 바꿔 매번 다른 곡, 마지막 시도는 오프셋 0) */
    fun fetchTracks(tags: List<String>): List<MediaItem> {
        // A blank client id returns an empty list without any network call.
        if (CLIENT_ID.isBlank()) return emptyList()

        // Tags are joined with spaces before encoding, so ["chill","piano"] becomes "chill+piano"
        // in the query string.
        val fuzzy = URLEncoder.encode(tags.joinToString(" "), "UTF-8")
        for (attempt in 0 until 3) {
            // Attempts 0 and 1 use a random offset in 0..799, which can land past the last match;
            // attempt 2 falls back to offset 0, the first page.
            val offset = if (attempt == 2) 0 else Random.nextInt(0, 800)
            val result = query(fuzzy, offset)
            if (result.isNotEmpty()) return result
        }
        return emptyList()
    }

    private fun query(fuzzy: String, offset: Int): List<MediaItem> {
        val url = "https://api.jamendo.com/v3.0/tracks/" +
            "?client_id=$CLIENT_ID&format=json&limit=200&offset=$offset" +
            "&fuzzytags=$fuzzy&audioformat=mp32&order=popularity_total&imagesize=300"

        val body = get(url) ?: return emptyList()
        val results = JSONObject(body).optJSONArray("results") ?: return emptyList()

        val list = mutableListOf<MediaItem>()
        for (i in 0 until results.length()) {
            val track = results.getJSONObject(i)
            val audio = track.optString("audio")
            if (audio.isBlank()) continue
            val artwork = track.optString("image")

            val metadata = MediaMetadata.Builder()
                .setTitle(track.optString("name"))
                .setArtist(track.optString("artist_name"))
                .apply { if (artwork.isNotBlank()) setArtworkUri(Uri.parse(artwork)) }
                .build()

            list.add(
                MediaItem.Builder()
                    .setUri(audio)
                    .setMediaId("jamendo-${track.optString("id")}")
                    .setMediaMetadata(metadata)
                    .build()
            )
        }
        // The shuffle only reorders the single fetched page of up to 200 tracks.
        list.shuffle()
        return list
    }

    private fun get(urlString: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(urlString).openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            // A non-200 response returns null, and the finally block still disconnects.
            if (conn.responseCode != 200) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
