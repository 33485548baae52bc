// Stand-in for NewPipe Extractor, not served here: the members MoodMusic uses.
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.*
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.StreamType

class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        /**
         * The service is ignored, and results come from a JSON items list, not YouTube's page.
         */
        @JvmStatic
        fun getInfo(service: StreamingService, query: SearchQueryHandler) = SearchInfo(
            NewPipe.fetch(query.url).getJSONArray("items").items { o ->
                StreamInfoItem(
                    o.getString("url"), o.getString("name"),
                    o.optJSONArray("thumbnails").items { Image(it.getString("url"), it.getInt("height")) },
                    StreamType.valueOf(o.getString("type")), o.getLong("duration"), o.optString("uploader", null),
                )
            }
        )
    }
}
