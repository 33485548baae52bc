// Stand-in for the radio-browser, Jamendo and YouTube servers: a loopback server answering from a catalogue file, and
// serving its audio as WAV. The system property moodmusic.https points every https URL at it, as /HOST/PATH; hosts in
// down fail.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.*
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object StandIn {
    val requests = mutableListOf<String>()
    val down = mutableSetOf<String>()
    private lateinit var catalogue: JSONObject
    private var server: HttpServer? = null

    fun start(file: File) {
        catalogue = JSONObject(file.readText())
        requests.clear()
        down.clear()
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { answer(it) }
            start()
            System.setProperty("moodmusic.https", "127.0.0.1:${address.port}")
        }
        try {
            URL.setURLStreamHandlerFactory { if (it == "https") Rewrite else null }
        } catch (_: Error) { } // set once a JVM
    }

    private object Rewrite : URLStreamHandler() {
        override fun openConnection(u: URL) =
            URL("http://${System.getProperty("moodmusic.https")}/${u.host}${u.file}").openConnection()
    }

    private fun answer(ex: HttpExchange) {
        val host = ex.requestURI.path.split('/')[1]
        val path = ex.requestURI.path.removePrefix("/$host")
        requests += "$host$path?${ex.requestURI.rawQuery}"
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val body = when {
            // A down host answers 404 instead of refusing the connection, so callers see an HTTP
            // error rather than an I/O failure.
            host in down -> null
            // Any .wav path gets a generated tone, varied only by path length, instead of a stored
            // file. Even ids missing from the catalogue play.
            path.endsWith(".wav") -> wav(path)
            path == "/json/stations/search" -> stations(q).toString()
            path == "/v3.0/tracks/" && !q["client_id"].isNullOrBlank() -> tracks(q).toString()
            // Real YouTube answers /results and /watch with HTML pages. Here both are JSON, shaped
            // for the NewPipe stubs.
            path == "/results" -> JSONObject().put("items", search(q.getValue("search_query"))).toString()
            path == "/watch" -> watch(q.getValue("v"))?.toString()
            else -> null
        }
        val bytes = body as? ByteArray ?: (body as String?)?.toByteArray()
        ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        ex.responseBody.use { it.write(bytes ?: ByteArray(0)) }
    }

    private fun list(name: String) = catalogue.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun JSONObject.tags() = getString("tags").split(',')

    // radio-browser
    private fun stations(q: Map<String, String>): JSONArray {
        // order sorts an integer field ascending. A text field such as name therefore keeps the
        // stored order, unlike radio-browser.
        val found = list("stations").filter { s ->
            q.getValue("tag") in s.tags() && q["language"].let { it == null || it == s.optString("language") } &&
                !(q["hidebroken"] == "true" && s.optBoolean("broken"))
        }.sortedBy { it.optInt(q.getValue("order")) }
        return JSONArray((if (q["reverse"] == "true") found.reversed() else found).take(q.getValue("limit").toInt()))
    }

    // Jamendo
    private fun tracks(q: Map<String, String>): JSONObject {
        val found = list("tracks").filter { t -> t.tags().any { it in q.getValue("fuzzytags").split(' ') } }
        return JSONObject().put("results", JSONArray(found.drop(q.getValue("offset").toInt()).take(q.getValue("limit").toInt())))
    }

    // YouTube: videos whose title holds every word of the query
    private fun search(query: String) = JSONArray(
        list("videos").filter { v -> query.split(' ').all { it in v.getString("name") } }.map {
            JSONObject(it, arrayOf("name", "uploader", "duration", "type")).put("url", "https://www.youtube.com/watch?v=" + it["id"])
        }
    )

    // YouTube watch page: progressive audio at the video's bitrates, HLS audio, video-only and muxed video
    private fun watch(id: String): JSONObject? {
        val rates = list("videos").firstOrNull { it["id"] == id }?.getJSONArray("bitrates") ?: return null
        fun stream(name: String, delivery: String = "PROGRESSIVE_HTTP") =
            JSONObject().put("url", "https://media.invalid/$id-$name.wav").put("delivery", delivery)
        val audio = (0 until rates.length()).map { stream("${rates[it]}k").put("bitrate", rates[it]) }
        return JSONObject().put("audio", JSONArray(audio + stream("hls", "HLS").put("bitrate", 320)))
            .put("video", JSONArray(listOf(stream("video").put("videoOnly", true), stream("muxed").put("videoOnly", false))))
    }

    // 30 s of 16-bit mono PCM at 8 kHz
    private fun wav(name: String): ByteArray {
        val n = 480_000
        val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2)
            .putShort(16).put("data".toByteArray()).putInt(n)
        repeat(n / 2) { b.putShort((sin(it * (1 + name.length % 5) / 10.0) * 6000).toInt().toShort()) }
        return b.array()
    }
}
