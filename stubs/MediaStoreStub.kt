// Stand-in for the device's MediaStore: a provider for authority "media" over the files under the folder that
// moodmusic.music names (stubs/music by default). Untagged, as here, MediaStore's artist is "<unknown>".
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, relative_path TEXT, _data TEXT)")
        val root = File(System.getProperty("moodmusic.music", "stubs/music"))
        root.walk().filter { it.isFile }.forEach {
            db.execSQL(
                "INSERT INTO audio (title, artist, relative_path, _data) VALUES (?, '<unknown>', ?, ?)",
                arrayOf(it.nameWithoutExtension, it.parentFile!!.relativeTo(root).path + "/", it.absolutePath),
            )
        }
        return true
    }

    /**
     * Unlike MediaStore, which selects by uri, this stub ignores the uri and always reads its one
     * audio table.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        db.query("audio", projection, selection, args, null, null, order)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf("_data"), "_id = ?", arrayOf(uri.lastPathSegment!!), null).use { it.moveToFirst(); it.getString(0) }
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Gives a fixed audio/wav for any uri, unlike MediaStore's per-item type.
     */
    override fun getType(uri: Uri) = "audio/wav"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
