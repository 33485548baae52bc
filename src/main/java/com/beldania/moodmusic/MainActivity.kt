/*
 * Shows a two-column grid of mood themes and a now-playing bar, and drives playback through a
 * MediaController connected to PlaybackService. Tapping a theme runs play, which gathers items
 * from YouTube, radio, Jamendo and local folders on a background thread, then hands them to the
 * controller on the main thread. The controller future is built in onStart and released in onStop,
 * and withPlayer defers player calls until that future completes. Compose reads the playing,
 * status and now fields, so setting them redraws the screen.
 */
package com.beldania.moodmusic

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.common.*
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlin.concurrent.thread

/**
 * Colours for the background, the now-playing bar, the selected theme's border and secondary text.
 */
val BG = Color(0xFF121212)
val CARD = Color(0xFF282828)
val GREEN = Color(0xFF1DB954)
val GRAY = Color(0xFFB3B3B3)

/**
 * Holds the skip icon used as the content of the now-playing bar's next button.
 */
internal object NextChannel {

    // 다음 채널 아이콘
    val icon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.SkipNext,
            contentDescription = "다음 채널",
            modifier = Modifier.size(28.dp),
            tint = Color.White,
        )
    }
}

class MainActivity : ComponentActivity() {

    /**
     * Reassigned in each onStart, and withPlayer uses whichever future is current when it is
     * called.
     */
    private lateinit var controller: ListenableFuture<MediaController>
    /**
     * The theme whose mix was last handed to the player; its card gets the green border.
     */
    private var playing by mutableStateOf<MusicTheme?>(null)
    /**
     * Progress or no-result message; an empty string hides the status line.
     */
    private var status by mutableStateOf("")
    /**
     * Metadata of the current item, kept up to date by the listener added in onStart.
     */
    private var now by mutableStateOf(MediaMetadata.EMPTY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 음악 폴더 권한: 33 부터 READ_MEDIA_AUDIO
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_AUDIO
            else Manifest.permission.READ_EXTERNAL_STORAGE
        // The screen is set up right away, without waiting for the permission result.
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission), 1)
        }
        setContent { Screen() }
    }

    override fun onStart() {
        super.onStart()
        // Built in onStart and released in onStop, so the controller exists only while the
        // activity is visible.
        controller = MediaController.Builder(this, SessionToken(this, ComponentName(this, PlaybackService::class.java)))
            .buildAsync()
        // Seeds now with the current metadata, because the listener fires only on later changes.
        withPlayer {
            now = mediaMetadata
            addListener(object : Player.Listener {
                override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { now = mediaMetadata }
            })
        }
    }

    override fun onStop() {
        MediaController.releaseFuture(controller)
        super.onStop()
    }

    /** 컨트롤러가 연결되면 메인 스레드에서 실행 */
    private fun withPlayer(action: MediaController.() -> Unit) {
        val future = controller
        // get() runs only after the future has completed, so it returns without blocking the main
        // thread.
        future.addListener({ future.get().action() }, ContextCompat.getMainExecutor(this))
    }

    /** 테마의 믹스를 백그라운드에서 모아 재생 (실패하거나 빈 소스는 건너뜀) */
    private fun play(theme: MusicTheme) {
        status = "${theme.name} 믹스를 모으는 중…"
        // The source calls do network work, so they run on this thread; the UI state set from here
        // on is set inside runOnUiThread.
        thread {
            val sources = listOf<() -> List<MediaItem>>(
                { YouTubeApi.searchMixes(theme.ytQuery) },
                { RadioApi.fetchStations(theme.tags, theme.language) },
                { JamendoApi.fetchTracks(theme.jamendoTags) },
            ) + (listOf(theme.name) + theme.extraFolders).map { { LocalAudio.fetchFolder(this, it) } }
            // Sources run one after another in list order; runCatching turns a throwing source
            // into an empty list, so the other sources' items are kept.
            val items = sources.flatMap { runCatching(it).getOrDefault(emptyList()) }
            runOnUiThread {
                status = if (items.isEmpty()) "${theme.name}: 재생할 음악이 없어요" else ""
                // With no items, the current queue and the highlighted theme stay as they were.
                if (items.isEmpty()) return@runOnUiThread
                playing = theme
                withPlayer {
                    // Replaces the whole queue with the new mix and starts playback from its first
                    // item.
                    setMediaItems(items)
                    prepare()
                    play()
                }
            }
        }
    }

    @Composable
    private fun Screen() {
        Column(Modifier.fillMaxSize().background(BG)) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(8.dp)) {
                // Themes go two per row; a single theme in the last row takes the full width
                // because of its weight.
                THEMES.chunked(2).forEach { row ->
                    Row {
                        row.forEach { theme ->
                            Column(
                                Modifier.weight(1f).padding(6.dp)
                                    .border(3.dp, if (theme == playing) GREEN else Color.Transparent, RoundedCornerShape(16.dp))
                                    .background(Brush.linearGradient(listOf(Color(theme.c1), Color(theme.c2))), RoundedCornerShape(16.dp))
                                    .clickable { play(theme) }
                                    .padding(16.dp)
                            ) {
                                Text(theme.emoji, fontSize = 32.sp)
                                Text(theme.name, color = Color.White)
                            }
                        }
                    }
                }
            }
            if (status.isNotEmpty()) Text(status, color = GRAY, modifier = Modifier.padding(12.dp))
            // 지금 재생 중 + 다음 채널
            Row(Modifier.fillMaxWidth().background(CARD).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${now.title ?: ""}", color = Color.White, maxLines = 1)
                    Text("${now.artist ?: ""}", color = GRAY, maxLines = 1)
                }
                // Skips to the next queue item through the controller; with repeat-all set in the
                // service, this wraps around at the end.
                IconButton(onClick = { withPlayer { seekToNextMediaItem() } }, content = NextChannel.icon)
            }
        }
    }
}
