/*
 * Queries MediaStore for audio files whose path contains a given folder name and returns them as
 * shuffled MediaItems with content URIs, titles and artists. The column matched depends on the API
 * level. Each row becomes a MediaItem whose media id is its own content URI string.
 */
package com.beldania.moodmusic

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

object LocalAudio {

    /** 경로에 <folderName> 폴더가 들어 있는 오디오 파일을 MediaItem 목록으로 */
    fun fetchFolder(context: Context, folderName: String): List<MediaItem> {
        val list = mutableListOf<MediaItem>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
        )
        // From Q on, the relative path (e.g. "Music/Chill/") is matched; before that, the absolute
        // file path in DATA.
        val pathColumn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Audio.Media.RELATIVE_PATH
        else
            MediaStore.Audio.Media.DATA

        val selection = "$pathColumn LIKE ?"
        // The slashes on both sides make this match a whole folder name: "Chill" matches
        // ".../Chill/song.mp3" but not ".../ChillOut/song.mp3".
        val args = arrayOf("%/$folderName/%")

        context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            args,
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Columns are read by index in projection order: 0 is the id, 1 the title, 2 the
                // artist.
                val id = cursor.getLong(0)
                val uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id
                )
                list.add(
                    MediaItem.Builder()
                        .setUri(uri)
                        .setMediaId(uri.toString())
                        .setMediaMetadata(
                            MediaMetadata.Builder()
                                .setTitle(cursor.getString(1) ?: "")
                                .setArtist(cursor.getString(2)?.takeIf { it != "<unknown>" } ?: "")
                                .build()
                        )
                        .build()
                )
            }
        }
        list.shuffle()
        return list
    }
}
