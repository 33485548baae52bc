// Stand-in for NewPipe Extractor, not served here: the members MoodMusic uses.
package org.schabi.newpipe.extractor.downloader

abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(private val method: String, private val url: String, private val headers: Map<String, List<String>>, private val data: ByteArray?) {
    fun httpMethod() = method
    fun url() = url
    fun headers() = headers
    fun dataToSend() = data
}

/**
 * Unlike NewPipe's Response, the message, headers and url are taken but not kept.
 */
class Response(private val code: Int, message: String?, headers: Map<String, List<String>>, private val body: String, url: String) {
    fun responseCode() = code
    fun responseBody() = body
}
