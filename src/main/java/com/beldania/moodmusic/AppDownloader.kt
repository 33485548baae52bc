/*
 * Carries NewPipe's requests over HttpURLConnection. The method, headers and any body go onto the
 * connection, and the status, headers, body and final URL come back as a Response.
 */
package com.beldania.moodmusic

import java.net.HttpURLConnection
import java.net.URL
import org.schabi.newpipe.extractor.downloader.*

/** NewPipe 요청을 HttpURLConnection 으로 보내는 다운로더 */
object AppDownloader : Downloader() {

    override fun execute(request: Request): Response {
        val conn = URL(request.url()).openConnection() as HttpURLConnection
        conn.requestMethod = request.httpMethod()
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        request.headers().forEach { (name, values) -> values.forEach { conn.addRequestProperty(name, it) } }
        request.dataToSend()?.let { data ->
            conn.doOutput = true
            conn.outputStream.use { it.write(data) }
        }
        val code = conn.responseCode
        // A status of 400 or more reads the error stream instead. If there is no stream, the body
        // is empty rather than null.
        val body = (if (code >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() }
        // The null key that HttpURLConnection uses for the status line is dropped from the
        // headers.
        return Response(code, conn.responseMessage, conn.headerFields.filterKeys { it != null }, body ?: "", conn.url.toString())
    }
}
