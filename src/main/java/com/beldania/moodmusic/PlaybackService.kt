/*
 * Hosts the ExoPlayer behind a MediaSession so the activity's MediaController can play mixes in
 * the background. onCreate builds a data source chain that rewrites yt: URIs to a playable audio
 * URL through YouTubeApi just before loading. It also adds a listener that skips past playback
 * errors and long buffering. The handler and the stallSkip runnable reach the player through
 * mediaSession, and onDestroy cancels the pending runnable before it releases the player and the
 * session.
 */
package com.beldania.moodmusic

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.io.IOException

class PlaybackService : MediaSessionService() {

    /**
     * Null before onCreate and after onDestroy; onGetSession returns it to every connecting
     * controller.
     */
    private var mediaSession: MediaSession? = null
    private val handler = Handler(Looper.getMainLooper())

    /** 버퍼링이 12초 넘게 이어지면 다음 곡으로 넘김 */
    private val stallSkip = Runnable {
        val p = mediaSession?.player ?: return@Runnable
        // More than one item is needed, so a single-item queue is not skipped onto itself.
        if (p.playbackState == Player.STATE_BUFFERING && p.playWhenReady && p.mediaItemCount > 1) {
            p.seekToNextMediaItem()
            p.prepare()
            p.play()
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun onCreate() {
        super.onCreate()

        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(8000)
            .setReadTimeoutMs(8000)
            .setUserAgent("MoodMusic/2.0")

        // yt: 스킴이면 재생 전에 실제 YouTube 오디오 URL로 변환
        val resolver = ResolvingDataSource.Resolver { dataSpec ->
            if (dataSpec.uri.scheme == "yt") {
                val url = YouTubeApi.resolveAudioUrl(dataSpec.uri.toString())
                    ?: throw IOException("유튜브 오디오 추출 실패")
                dataSpec.withUri(Uri.parse(url))
            } else {
                dataSpec
            }
        }

        val dataSourceFactory = ResolvingDataSource.Factory(
            DefaultDataSource.Factory(this, httpFactory),
            resolver,
        )

        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Repeat-all makes a skip from the last item wrap to the first, so error and stall
        // skipping never run past the end of the queue.
        player.repeatMode = Player.REPEAT_MODE_ALL

        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // After an error the player is idle, so prepare and play are needed to load and
                // start the next item.
                if (player.mediaItemCount > 1) {
                    player.seekToNextMediaItem()
                    player.prepare()
                    player.play()
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Every state change cancels the pending skip, and only entering buffering starts
                // a new 12-second timer, so buffering that turns to ready after 5 seconds never
                // skips.
                handler.removeCallbacks(stallSkip)
                if (state == Player.STATE_BUFFERING) {
                    handler.postDelayed(stallSkip, 12_000)
                }
            }
        })

        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // Keeps the service running after the task is swiped away only while playback is set to
        // continue.
        if (player == null || !player.playWhenReady) stopSelf()
    }

    override fun onDestroy() {
        handler.removeCallbacks(stallSkip)
        // The player is released before the session that wraps it.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
