package app.welneno.example

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The phone's MediaStore for the `media` authority: its items in an in-memory SQLite table with
 * MediaStore's column names, their files, and thumbnails made from them.
 */
class MediaStoreProvider : ContentProvider() {
  private val db = SQLiteDatabase.create(null).apply {
    execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, mime_type TEXT, " +
        "_display_name TEXT, _size INTEGER, width INTEGER, height INTEGER, duration INTEGER, date_added INTEGER, " +
        "date_modified INTEGER, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, _data TEXT)",
    )
  }

  override fun onCreate() = true

  fun count() = db.compileStatement("SELECT COUNT(*) FROM files").simpleQueryForLong()

  /** The rows a URI names, a selection and its arguments: all files, or one image or video item; null for any other URI. */
  private fun rows(uri: Uri): Pair<String, List<String>>? {
    val path = uri.pathSegments
    val type = mapOf("images" to 1, "video" to 3)[path.getOrNull(1)]
    return when {
      path == listOf("external", "file") -> "1" to emptyList()
      type != null && path.size == 4 && path[2] == "media" ->
        path[3].toLongOrNull()?.let { "_id = ? AND media_type = ?" to listOf("$it", "$type") }
      else -> null
    }
  }

  private fun where(uri: Uri, selection: String?, args: Array<String>?) = rows(uri)?.let { (rows, rowArgs) ->
    (selection?.let { "($rows) AND ($it)" } ?: rows) to (rowArgs + args.orEmpty()).toTypedArray()
  }

  override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?): Cursor? {
    val (where, whereArgs) = where(
      uri, args?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), args?.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
    ) ?: return null
    val limit = args?.getInt(ContentResolver.QUERY_ARG_LIMIT, 0)?.takeIf { it > 0 }?.toString()
    return db.query("files", projection, where, whereArgs, null, null, args?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit)
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
    query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sortOrder), null)

  override fun insert(uri: Uri, values: ContentValues?): Uri? =
    db.insert("files", null, values).takeIf { it > 0 }?.let { Uri.withAppendedPath(uri, "$it") }

  /** The phone edits items (e.g. a new date_modified). */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
    where(uri, selection, args)?.let { (where, whereArgs) -> db.update("files", values, where, whereArgs) } ?: 0

  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

  override fun getType(uri: Uri): String? = null

  private fun <T> item(uri: Uri, vararg columns: String, read: (Cursor) -> T): T? =
    rows(uri)?.takeIf { (_, args) -> args.isNotEmpty() }?.let { (where, args) ->
      db.query("files", columns, where, args.toTypedArray(), null, null, null).use { c -> if (c.moveToFirst()) read(c) else null }
    }

  /** The item's own file. */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val file = item(uri, "_data") { File(it.getString(0)) }?.takeIf { it.exists() } ?: throw FileNotFoundException("no file for $uri")
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  /**
   * What ContentResolver.loadThumbnail asks for: any image type, with the size hint in EXTRA_SIZE. The
   * thumbnail is a JPEG of the item's aspect within that size, in a colour of its own.
   */
  override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
    @Suppress("DEPRECATION")
    val hint = opts?.getParcelable<Point>(ContentResolver.EXTRA_SIZE)
    if (hint == null || mimeTypeFilter != "image/*") return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
    val (id, width, height) = item(uri, "_id", "width", "height") { Triple(it.getLong(0), it.getInt(1), it.getInt(2)) }
      ?: throw FileNotFoundException("no item $uri")
    val scale = minOf(1f, hint.x / width.toFloat(), hint.y / height.toFloat())
    val bitmap = Bitmap.createBitmap(maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.HSVToColor(floatArrayOf(id * 47f % 360, 0.6f, 0.9f)))
    val file = File.createTempFile("thumb-$id-", ".jpg").apply { deleteOnExit() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
  }
}

/** The device's part for the gallery and story video jobs: its host steps, and what `@show` prints of them. */
fun installMediaSteps(host: ExampleHost) {
  val store = Robolectric.buildContentProvider(MediaStoreProvider::class.java)
    .create(ProviderInfo().apply { authority = "media" }).get()
  // ["@grant", permission, ...]: the user grants those permissions.
  host.steps["@grant"] = { args -> shadowOf(host.app).grantPermissions(*args.map { it as String }.toTypedArray()) }
  // ["@media", {"type", "name", "path", "width", "height", "durationMs", "dateAdded", "count"}]: the phone's
  // MediaStore gains that item, or "count" alike ones ("{n}" in name and path is 1..count). A relative path
  // (default DCIM/name) is in the phone's shared storage; a missing file is made empty.
  host.steps["@media"] = { args ->
    val item = args[0] as Map<*, *>
    val video = item["type"] == "video"
    for (n in 1..((item["count"] as Double?)?.toInt() ?: 1)) {
      val name = (item["name"] as String).replace("{n}", "$n")
      val path = (item["path"] as String? ?: "DCIM/$name").replace("{n}", "$n")
      val file = File(path).takeIf { it.isAbsolute } ?: File(Environment.getExternalStorageDirectory(), path)
      if (!file.exists()) file.apply { parentFile?.mkdirs() }.createNewFile()
      val date = (item["dateAdded"] as Double).toLong()
      store.insert(Uri.parse("content://media/external/${if (video) "video" else "images"}/media"), ContentValues().apply {
        put("media_type", if (video) 3 else 1)
        put("mime_type", if (video) "video/mp4" else "image/jpeg")
        put("_display_name", name)
        put("_size", file.length())
        put("width", (item["width"] as Double?)?.toInt() ?: 0)
        put("height", (item["height"] as Double?)?.toInt() ?: 0)
        put("duration", (item["durationMs"] as Double?)?.toLong() ?: 0)
        put("date_added", date)
        put("date_modified", date)
        put("_data", file.path)
      })
    }
  }
  // ["@video", path, {"tracks": [{"mime", "bytes", "chunk", "rotation", "durationUs"}]}]: the phone's media
  // framework reads the video at path (a content:// URI as written, a file:// URI as its path): each track
  // holds "bytes" sample bytes, read "chunk" bytes a sample.
  host.steps["@video"] = { args ->
    val source = args[0] as String
    val key = if (source.startsWith("file://")) Uri.parse(source).path!! else source
    @Suppress("UNCHECKED_CAST")
    val tracks = (args[1] as Map<String, Any?>)["tracks"] as List<Map<String, Any?>>
    tracks.forEachIndexed { n, track ->
      val format = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, track["mime"] as String)
        (track["chunk"] as Double?)?.let { setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, it.toInt()) }
        (track["rotation"] as Double?)?.let { setInteger(MediaFormat.KEY_ROTATION, it.toInt()) }
        (track["durationUs"] as Double?)?.let { setLong(MediaFormat.KEY_DURATION, it.toLong()) }
      }
      val bytes = ByteArray((track["bytes"] as Double).toInt()) { (n * 100 + it).toByte() }
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(key), format, bytes)
    }
  }
  // ["@tapCancel", output]: the user taps cancel on the trim to output once it shows progress; the JS app
  // calls cancelVideoPreparation(output).
  val outputs = linkedSetOf<String>()
  host.listeners += { name, body -> if (name == "onVideoProgress") outputs += body?.get("id") as String }
  host.steps["@tapCancel"] = { args ->
    var armed = true
    host.listeners += { name, body ->
      if (armed && name == "onVideoProgress" && body?.get("id") == args[0]) {
        armed = false
        host.jsCall("cancelVideoPreparation", args[0])
      }
    }
  }
  host.show += {
    val thumbs = File(host.app.cacheDir, "story-gallery-thumbs").listFiles { f -> f.extension == "jpg" }.orEmpty()
    listOf("media store: ${store.count()} items") + thumbs.map {
      val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { o -> BitmapFactory.decodeFile(it.path, o) }
      "gallery thumbnail ${it.name}: ${size.outWidth}x${size.outHeight} jpeg, ${it.length()} bytes"
    } + outputs.map { "trim output $it: ${File(it).takeIf(File::exists)?.let { f -> "${f.length()} bytes" } ?: "none"}" }
  }
}
