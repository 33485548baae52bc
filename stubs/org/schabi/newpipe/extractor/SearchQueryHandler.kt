// Stand-in for NewPipe Extractor, not served here: the members MoodMusic uses.
package org.schabi.newpipe.extractor.linkhandler

import java.net.URLEncoder

class SearchQueryHandlerFactory {
    fun fromQuery(query: String) =
        SearchQueryHandler("https://www.youtube.com/results?search_query=" + URLEncoder.encode(query, "UTF-8"))
}

class SearchQueryHandler(val url: String)
