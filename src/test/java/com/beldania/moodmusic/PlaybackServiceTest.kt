/*
 * Checks PlaybackService through a controller bound by Host: the repeat mode it serves, whether it
 * stops itself when the task is removed, and how the queue moves past failing or stalled items.
 * JUnit builds a new instance for each test, and the fields are set in order, so Host.start comes
 * before the controller.
 */
package com.beldania.moodmusic

import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val service = Host.start()
    private val player = Host.controller()

    @After fun stop() = Host.stop()

    @Test fun servesRepeatAllAndStopsOnTaskRemovalOnlyWhenNotPlaying() {
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        player.play()
        Host.idleUntil("play") { service.sessions[0].player.playWhenReady }
        // While playWhenReady is true, removing the task must not stop the service; once paused,
        // it must.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        player.pause()
        Host.idleUntil("pause") { !service.sessions[0].player.playWhenReady }
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun skipsFailingAndStalledItemsAndResolvesYouTubeOnes() {
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress()) // accepts, never answers
        player.setMediaItems(listOf("https://media.invalid/missing", "http://127.0.0.1:${silent.localPort}/a.wav",
            "yt:w1").map { MediaItem.fromUri(it) })
        player.prepare()
        player.play()
        Host.idleUntil("the silent item") { player.currentMediaItemIndex == 1 && player.playbackState == Player.STATE_BUFFERING }
        // The stalled item must still be current after 11 s of looper time, so any stall limit
        // lies beyond that. The next steps then expect a move to item 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(1, player.currentMediaItemIndex)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Host.idleUntil("the next item") { player.currentMediaItemIndex == 2 && player.isPlaying }
        assertTrue("media.invalid/w1-160k.wav?null" in StandIn.requests)
        silent.close()
    }
}
