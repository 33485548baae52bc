package com.beldania.moodmusic

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.session.MediaController
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var player: MediaController

    @Before fun launch() {
        Host.start()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        player = Host.controller()
    }

    @After fun stop() = Host.stop()

    /**
     * Scrolls to the theme, taps it, waits until playback starts and returns the URI of every
     * queued item in queue order.
     */
    private fun play(theme: String): List<String> {
        rule.onNodeWithText(theme).performScrollTo().performClick()
        Host.idleUntil("$theme playing") { player.isPlaying }
        return (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() }
    }

    @Test fun showsTheTenThemes() {
        THEMES.forEach { rule.onNodeWithText(it.name).assertExists() }
    }

    @Test fun playsTheMixOfEverySource() {
        val uris = play("운동")
        assertTrue(uris.containsAll(listOf("yt:w1", "https://media.invalid/r1.wav", "https://media.invalid/t1.wav")))
        assertTrue(uris.any { it.startsWith("content://") })
    }

    @Test fun saysSoWhenNoSourceHasMusic() {
        rule.onNodeWithText("슬픈").performClick()
        Host.idleUntil("the message") { runCatching { rule.onNodeWithText("슬픈: 재생할 음악이 없어요").assertExists() }.isSuccess }
        assertEquals(0, player.mediaItemCount)
    }

    @Test fun nextButtonSkipsAndWraps() {
        val count = play("운동").size
        player.pause()
        rule.waitForIdle()
        val first = player.currentMediaItemIndex
        for (i in 1..count) {
            rule.onNodeWithContentDescription("다음 채널").performClick()
            // Each tap should advance one item and wrap around. With 4 items starting at 3, the
            // expected indexes are 0, 1, 2, 3. The title check also waits until the new item shows
            // on screen.
            Host.idleUntil("item ${(first + i) % count} in the bar") {
                player.currentMediaItemIndex == (first + i) % count &&
                    rule.onAllNodesWithText(player.mediaMetadata.title.toString()).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun playsTheThemesMusicFolder() {
        assertTrue(play("한글 동요").single().startsWith("content://"))
    }
}
