// The start: taps the theme moodmusic.theme, then the next button moodmusic.next times, prints the screen and the player.
// Host does, for it and the tests, what Android and the user do around the app.
package com.beldania.moodmusic

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.session.*
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.MediaStoreStub
import stubs.StandIn

/**
 * NATIVE graphics makes Robolectric really render the decor view, which the PNG at the end needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        Host.start()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val player = Host.controller()
        // The default theme is 운동. performScrollTo reaches themes lower in the list.
        rule.onNodeWithText(System.getProperty("moodmusic.theme", "운동")).performScrollTo().performClick()
        // Waits up to 30 s for playback, or for screen text holding 없어요. A timeout is swallowed so
        // the report below still prints.
        runCatching { Host.idleUntil("the mix", 30) { player.isPlaying || "없어요" in screen() } }
        repeat(Integer.getInteger("moodmusic.next", 0)) {
            rule.onNodeWithContentDescription("다음 채널").performClick()
            rule.waitForIdle()
        }
        println("화면: " + screen())
        println("플레이어: state=${player.playbackState} playing=${player.isPlaying} item=${player.currentMediaItemIndex}")
        for (i in 0 until player.mediaItemCount) player.getMediaItemAt(i).run {
            println("  $i ${mediaMetadata.title} / ${mediaMetadata.artist} / ${localConfiguration?.uri}")
        }
        // The bitmap takes the window's measured size. target/ must already exist, since
        // outputStream does not create folders.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Host.stop()
    }

    /**
     * Uses the unmerged tree so every Text node is read on its own, then joins all their strings
     * with " | ".
     */
    private fun screen() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | ")
}

object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val component get() = ComponentName(app, PlaybackService::class.java)
    private var service: PlaybackService? = null

    fun start(): PlaybackService {
        StandIn.start(File(System.getProperty("moodmusic.catalogue", "stubs/catalogue.json")))
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        this.service = service
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO) // sdk 35
        return service
    }

    fun stop() {
        // Only the last started service is destroyed. The StandIn server stays up for the next
        // start.
        service?.onDestroy()
    }

    fun controller(): MediaController {
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        // The future completes on the main looper, so it is only done once idleUntil has run that
        // looper.
        idleUntil("the session") { future.isDone }
        return future.get()
    }

    /** Runs the main looper and its clock until done. */
    fun idleUntil(what: String, seconds: Long = 20, done: () -> Boolean) {
        // Each pass sleeps 10 ms of real time and moves the looper clock 20 ms. With the 20 s
        // default, that allows at most about 2000 passes, roughly 40 s of looper time.
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }
}
