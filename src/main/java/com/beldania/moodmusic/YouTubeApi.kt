/*
 * Searches YouTube through the NewPipe extractor and turns long video results into MediaItems
 * whose URIs are placeholders of the form "yt:<id>". resolveAudioUrl later turns such a
 * placeholder into a direct stream URL. Both public functions call ensureInit first, which sets up
 * NewPipe once with the shared downloader and a Korean locale and region before any extractor
 * call. Video IDs are parsed from result URLs by the videoId extension.
 */
package com.beldania.moodmusic

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.IOException
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

object YouTubeApi {

    @Volatile private var initialized = false

    /**
     * Double-checked locking: the volatile flag lets threads skip the lock after the first setup,
     * and the second check inside the lock stops two threads from both running NewPipe.init.
     */
    private fun ensureInit() {
        if (!initialized) synchronized(this) {
            if (!initialized) {
                NewPipe.init(
                    AppDownloader,
                    Localization("ko", "KR"),
                    ContentCountry("KR")
                )
                initialized = true
            }
        }
    }

    // ── 검색 → 10분 이상 영상의 MediaItem 목록 (재생 시 yt: URI 를 해석) ───────────
    @Throws(IOException::class, ExtractionException::class)
    fun searchMixes(query: String): List<MediaItem> {
        ensureInit()
        val service = ServiceList.YouTube
        val infoItems = SearchInfo.getInfo(
            service,
            service.searchQHFactory.fromQuery(query)
        ).relatedItems

        return infoItems
            .filterIsInstance<StreamInfoItem>()
            .filter { it.streamType == StreamType.VIDEO_STREAM && it.duration >= 600 }
            .take(15)
            .mapNotNull { item ->
                val id     = item.url.videoId() ?: return@mapNotNull null
                val artist = item.uploaderName ?: "YouTube"
                // The tallest thumbnail is used; if there are no thumbnails, art is null and no
                // artwork is set.
                val art    = item.thumbnails.maxByOrNull { it.height }?.url

                val meta = MediaMetadata.Builder()
                    .setTitle(item.name)
                    .setArtist(artist)
                    .apply { art?.let { setArtworkUri(Uri.parse(it)) } }
                    .build()

                // The URI is not playable as it stands; it carries the ID for resolveAudioUrl, and
                // the media ID uses a "yt-" prefix.
                MediaItem.Builder()
                    .setUri("yt:$id")
                    .setMediaId("yt-$id")
                    .setMediaMetadata(meta)
                    .build()
            }
            .shuffled()
    }

    // ── videoId → 실제 오디오 스트림 URL 해석 ────────────────────────────────
    @Throws(IOException::class)
    fun resolveAudioUrl(videoIdOrUri: String): String? {
        ensureInit()
        val id  = videoIdOrUri.removePrefix("yt:").trimStart('/')
        val url = "https://www.youtube.com/watch?v=$id"
        // The chosen URL is the progressive audio stream with the highest average bitrate, or
        // failing that the first progressive stream with both audio and video, or null if neither
        // exists.
        val info = StreamInfo.getInfo(ServiceList.YouTube, url)

        // 최고 비트레이트 오디오 우선 (PROGRESSIVE_HTTP 만), 없으면 오디오 포함 영상 스트림
        return info.audioStreams
            .filter { it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.content != null }
            .maxByOrNull { it.averageBitrate }
            ?.content
            ?: info.videoStreams
                .firstOrNull { !it.isVideoOnly && it.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP && it.content != null }
                ?.content
    }

    /**
     * Takes the text after the first "v=" up to the next "&"; for example, "watch?v=abc&t=5" gives
     * "abc". A URL without "v=", or with an empty value, gives null.
     */
    private fun String.videoId(): String? {
        val i = indexOf("v=")
        if (i < 0) return null
        return substring(i + 2).substringBefore('&').takeIf { it.isNotBlank() }
    }
}
