// Stand-in for NewPipe Extractor, not served here: the members MoodMusic uses.
package org.schabi.newpipe.extractor

import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization

object NewPipe {
    private lateinit var downloader: Downloader

    /**
     * Localization and country are dropped here, whereas NewPipe's init stores them as the
     * preferred defaults.
     */
    @JvmStatic
    fun init(d: Downloader, l: Localization, c: ContentCountry) {
        downloader = d
    }

    /** The page at url as JSON, fetched through the Downloader given to init. */
    internal fun fetch(url: String): JSONObject {
        val response = downloader.execute(Request("GET", url, emptyMap(), null))
        if (response.responseCode() != 200) throw ExtractionException("HTTP ${response.responseCode()} for $url")
        return JSONObject(response.responseBody())
    }
}

internal fun <T> JSONArray?.items(f: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { f(getJSONObject(it)) }

object ServiceList {
    @JvmField val YouTube = StreamingService()
}

class StreamingService {
    val searchQHFactory = SearchQueryHandlerFactory()
}

open class InfoItem(val url: String, val name: String, val thumbnails: List<Image>)

class Image(val url: String, val height: Int)
