/*
 * Calls the music sources directly against the StandIn servers and checks the URLs, ids and query
 * parameters they produce. The init block reloads the catalogue and clears the request log. JUnit
 * runs it for each test, so StandIn.requests holds only that test's traffic.
 */
package com.beldania.moodmusic

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.MediaStoreStub
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    init {
        StandIn.start(File("stubs/catalogue.json"))
    }

    private fun uris(items: List<androidx.media3.common.MediaItem>) = items.map { it.localConfiguration!!.uri.toString() }

    @Test fun radioTriesTheNextMirrorKeepsStationsOnceAndPrefersResolvedUrls() {
        StandIn.down += "de1.api.radio-browser.info"
        // r1 is under both tags, r5 has no url
        assertEquals(listOf("https://media.invalid/r1.wav"), uris(RadioApi.fetchStations(listOf("workout", "edm"))))
        // With de1 down, each tag goes to de1 first and then to at1, so two tags log de1, at1,
        // de1, at1.
        assertEquals(listOf("de1", "at1", "de1", "at1"), StandIn.requests.map { it.substringBefore('.') })
        assertTrue(StandIn.requests.none { "language" in it })
        RadioApi.fetchStations(listOf("kids"), "english")
        assertTrue("&language=english&" in StandIn.requests.last())
    }

    @Test fun jamendoFallsBackToOffsetZeroAndSkipsTracksWithoutAudio() {
        assertEquals(listOf("jamendo-1"), JamendoApi.fetchTracks(listOf("workout")).map { it.mediaId })
        // The last Jamendo request must ask for offset 0.
        assertTrue("offset=0&" in StandIn.requests.last())
    }

    @Test fun youTubeKeepsLongVideosAndResolvesTheBestAudio() {
        assertEquals(listOf("yt:w1"), uris(YouTubeApi.searchMixes("운동할 때 듣는 노래")))
        assertEquals("https://media.invalid/w1-160k.wav", YouTubeApi.resolveAudioUrl("yt:w1"))
        assertEquals("https://media.invalid/s1-muxed.wav", YouTubeApi.resolveAudioUrl("yt:s1"))
        val many = File.createTempFile("catalogue", ".json")
        many.writeText("""{"videos":[${(1..16).joinToString { """{"id":"m$it","name":"mix","duration":600,"type":"VIDEO_STREAM"}""" }}]}""")
        StandIn.start(many)
        // Sixteen 600 s videos match "mix", but only 15 should come back.
        assertEquals(15, YouTubeApi.searchMixes("mix").size)
    }

    @Test fun localAudioFindsTheFolderAsAWholePathSegment() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media") // stubs/music: Music/운동/, Music/운동부/
        // Only the file in the exact 운동 folder should be found, and its <unknown> artist should
        // read as empty.
        val items = LocalAudio.fetchFolder(Host.app, "운동")
        assertEquals(listOf("아침 러닝" to ""), items.map { it.mediaMetadata.title.toString() to it.mediaMetadata.artist.toString() })
    }
}
