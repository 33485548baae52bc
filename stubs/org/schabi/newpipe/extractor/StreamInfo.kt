// Stand-in for NewPipe Extractor, not served here: the members MoodMusic uses.
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.*

enum class StreamType { VIDEO_STREAM, LIVE_STREAM }

/**
 * NewPipe's DeliveryMethod also has DASH and others, which this stub never yields.
 */
enum class DeliveryMethod { PROGRESSIVE_HTTP, HLS }

class StreamInfoItem(
    url: String, name: String, thumbnails: List<Image>,
    val streamType: StreamType, val duration: Long, val uploaderName: String?,
) : InfoItem(url, name, thumbnails)

open class Stream(val content: String?, val deliveryMethod: DeliveryMethod)

class AudioStream(content: String?, deliveryMethod: DeliveryMethod, val averageBitrate: Int) : Stream(content, deliveryMethod)

class VideoStream(content: String?, deliveryMethod: DeliveryMethod, val isVideoOnly: Boolean) : Stream(content, deliveryMethod)

class StreamInfo(val audioStreams: List<AudioStream>, val videoStreams: List<VideoStream>) {
    companion object {
        /**
         * The service argument is ignored here.
         */
        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo {
            val page = NewPipe.fetch(url)
            fun method(o: org.json.JSONObject) = DeliveryMethod.valueOf(o.getString("delivery"))
            return StreamInfo(
                page.getJSONArray("audio").items { AudioStream(it.getString("url"), method(it), it.getInt("bitrate")) },
                page.getJSONArray("video").items { VideoStream(it.getString("url"), method(it), it.getBoolean("videoOnly")) },
            )
        }
    }
}
