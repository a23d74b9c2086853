/*
 * Pages the device's shared images and videos out of MediaStore and makes cached JPEG thumbnails
 * for them, returning plain maps and strings for a bridge layer. Both public functions first call
 * resolveMediaAccess, which turns the granted permissions into read flags plus an "all", "limited"
 * or "none" label. listAssets uses a keyset cursor: each page's last date and id feed the next
 * call. loadThumbnail keys a cache file on the item's URI, modification time and size, writes it
 * through a temporary file, then trims the cache folder. At most four thumbnail jobs run at once.
 */
package app.welneno.bridge

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal object GalleryRepository {
    /**
     * Limits loadThumbnail to four concurrent decode-and-write jobs; any other callers suspend
     * until a permit is free.
     */
    private val thumbnailSemaphore = Semaphore(4)

    /**
     * Returns (can read images, can read video, access label). Example on API 34: only
     * READ_MEDIA_IMAGES granted gives (true, false, "limited"); only the user-selected grant gives
     * (true, true, "limited").
     */
    private fun resolveMediaAccess(context: Context): Triple<Boolean, Boolean, String> {
        // Before API 33, one storage permission covers both kinds of media, so the result is all
        // or nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val granted = context.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            return Triple(granted, granted, if (granted) "all" else "none")
        }
        val images = context.hasPermission(Manifest.permission.READ_MEDIA_IMAGES)
        val video = context.hasPermission(Manifest.permission.READ_MEDIA_VIDEO)
        // The partial-selection permission only exists from API 34, so it is checked only there.
        val limited =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                context.hasPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        val readImages = images || limited
        val readVideo = video || limited
        val access = when {
            images && video -> "all"
            images || video || limited -> "limited"
            else -> "none"
        }
        return Triple(readImages, readVideo, access)
    }

    private fun Context.hasPermission(permission: String): Boolean =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Passing both cursorDate and cursorId continues after that item; if either is null, the first
     * page is returned.
     */
    suspend fun listAssets(
        context: Context,
        cursorDate: Long?,
        cursorId: Long?,
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        val (readImages, readVideo, access) = resolveMediaAccess(context)
        // With no readable type the query is skipped, but the label is still reported so the
        // caller can see why the list is empty.
        if (!readImages && !readVideo) {
            return@withContext mapOf(
                "assets" to emptyList<Map<String, Any?>>(),
                "cursor" to null,
                "hasMore" to false,
                "access" to access,
            )
        }

        // Builds the IN list from only the readable types, so video rows are never requested when
        // only images are allowed.
        val types = listOfNotNull(
            if (readImages) MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE else null,
            if (readVideo) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else null,
        ).joinToString(",")
        var selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN ($types)"
        val selectionArgs = mutableListOf<String>()
        // Pending items exist as columns from API 29 and trashed items from API 30, so each filter
        // is added only where its column exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection += " AND ${MediaStore.MediaColumns.IS_PENDING} = 0"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            selection += " AND ${MediaStore.MediaColumns.IS_TRASHED} = 0"
        }
        // Keyset condition that matches the sort order. Example: a cursor of date 1000 and id 50
        // keeps rows dated before 1000, plus rows dated 1000 with an id below 50, so items that
        // share a timestamp are neither skipped nor repeated.
        if (cursorDate != null && cursorId != null) {
            selection += " AND (" +
                "${MediaStore.MediaColumns.DATE_ADDED} < ? OR " +
                "(${MediaStore.MediaColumns.DATE_ADDED} = ? AND ${MediaStore.MediaColumns._ID} < ?)" +
                ")"
            selectionArgs += listOf(cursorDate.toString(), cursorDate.toString(), cursorId.toString())
        }
        val projection = arrayOf(
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.MediaColumns.DATE_ADDED,
        )
        // The id is a tiebreaker so the order is total and the cursor condition stays consistent
        // with it.
        val sortOrder =
            "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC"
        val uri = MediaStore.Files.getContentUri("external")
        val assets = mutableListOf<Map<String, Any?>>()
        try {
            // The limit can only be passed through the Bundle form of query, so older releases
            // fetch without a limit and rely on the loop bound below.
            val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.contentResolver.query(uri, projection, Bundle().apply {
                    putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs.toTypedArray())
                    putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
                    // One row beyond the page size tells whether more pages exist.
                    putInt(ContentResolver.QUERY_ARG_LIMIT, 61)
                }, null)
            } else {
                context.contentResolver.query(
                    uri,
                    projection,
                    selection,
                    selectionArgs.toTypedArray(),
                    sortOrder,
                )
            }
            cursor?.use {
                // Reads at most 61 rows: 60 for the page plus one extra that only shows whether
                // more exist. The column indexes follow the projection order.
                while (assets.size <= 60 && it.moveToNext()) {
                    val id = it.getLong(0)
                    val type = it.getInt(1)
                    val isVideo = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    // Builds the URI under the per-type collection instead of the Files
                    // collection; loadThumbnail only accepts URIs of that form.
                    val contentUri = ContentUris.withAppendedId(
                        if (isVideo) {
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        } else {
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        },
                        id,
                    )
                    assets.add(
                        mapOf(
                            "assetId" to id.toString(),
                            "uri" to contentUri.toString(),
                            "type" to if (isVideo) "video" else "image",
                            "mimeType" to (it.getString(2) ?: if (isVideo) "video/mp4" else "image/jpeg"),
                            "fileName" to (it.getString(3) ?: ""),
                            "fileSize" to it.getLong(4),
                            "width" to it.getInt(5),
                            "height" to it.getInt(6),
                            "duration" to it.getLong(7),
                            "dateAdded" to it.getLong(8),
                        )
                    )
                }
            }
        } catch (exception: SecurityException) {
            // A revoked permission in the middle of a query returns an empty page with hasMore
            // false, not an error.
            assets.clear()
        }
        val pageAssets = assets.take(60)
        // The next cursor is the last item kept, not the 61st probe row, so that row comes first
        // on the next page.
        val nextCursor = pageAssets.lastOrNull()?.let {
            mapOf(
                "date" to it["dateAdded"],
                "id" to (it["assetId"] as String).toLong(),
            )
        }
        mapOf(
            "assets" to pageAssets,
            "hasMore" to (assets.size > 60),
            "access" to resolveMediaAccess(context).third,
            "cursor" to nextCursor,
        )
    }

    suspend fun loadThumbnail(context: Context, uriString: String): String? {
        // Accepts only MediaStore images or video item URIs ending in a numeric id, on any volume.
        val uriPattern = Regex("^content://media/[^/]+/(images|video)/media/\\d+$")
        if (!uriPattern.matches(uriString) || resolveMediaAccess(context).third == "none") {
            return null
        }
        // withPermit is inline, so the early returns inside leave the function and still release
        // the permit.
        thumbnailSemaphore.withPermit {
            val dir = File(context.cacheDir, "story-gallery-thumbs")
            dir.mkdirs()
            val uri = Uri.parse(uriString)
            // Modification time and size go into the key, so an edited item gets a new cache file
            // instead of a stale one.
            val digest = try {
                val signature = context.contentResolver.query(
                    uri,
                    arrayOf(
                        MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.SIZE,
                    ),
                    null,
                    null,
                    null,
                )?.use {
                    // Non-local return: an item that no longer exists yields null from
                    // loadThumbnail itself.
                    if (!it.moveToFirst()) return null
                    "${it.getLong(0)}:${it.getLong(1)}"
                } ?: return null
                // Keeps the first 12 digest bytes, giving a 24-character hex file name.
                MessageDigest.getInstance("SHA-256")
                    .digest("$uriString:$signature".toByteArray(Charsets.UTF_8))
                    .take(12)
                    .joinToString("") { byte -> "%02x".format(byte) }
            } catch (exception: Exception) {
                return null
            }
            val file = File(dir, "$digest.jpg")
            return try {
                // On a cache hit the item is still opened once, so a thumbnail is only handed out
                // while the source can be read.
                if (file.exists()) {
                    context.contentResolver.openFileDescriptor(uri, "r")?.close()
                        ?: return null
                    return Uri.fromFile(file).toString()
                }
                // From API 29 the resolver scales to about 256 by 256; older releases use the
                // MINI_KIND thumbnail APIs, chosen by the /video/ path segment.
                val thumbnail = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    context.contentResolver.loadThumbnail(uri, Size(256, 256), null)
                } else {
                    @Suppress("DEPRECATION")
                    val id = ContentUris.parseId(uri)
                    if (uriString.contains("/video/")) {
                        MediaStore.Video.Thumbnails.getThumbnail(
                            context.contentResolver,
                            id,
                            MediaStore.Video.Thumbnails.MINI_KIND,
                            null,
                        )
                    } else {
                        MediaStore.Images.Thumbnails.getThumbnail(
                            context.contentResolver,
                            id,
                            MediaStore.Images.Thumbnails.MINI_KIND,
                            null,
                        )
                    }
                } ?: return null
                // Writing to a temporary name and then renaming means a reader never sees a
                // half-written .jpg file.
                val temporaryFile = File.createTempFile(digest, ".tmp", dir)
                val renamed = try {
                    FileOutputStream(temporaryFile).use {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, it)
                    }
                    temporaryFile.renameTo(file)
                } finally {
                    thumbnail.recycle()
                    // After a successful rename the temporary path no longer exists, so this
                    // delete only cleans up after a failure.
                    temporaryFile.delete()
                }
                // If the rename fails, null is returned and no cache entry is left.
                if (!renamed) return null
                // Only the 120 most recently modified JPEGs are kept. The lock on the object stops
                // two trims from listing and deleting at the same time.
                synchronized(this) {
                    dir.listFiles()
                        ?.filter { it.extension == "jpg" }
                        ?.sortedByDescending { it.lastModified() }
                        ?.drop(120)
                        ?.forEach { it.delete() }
                }
                Uri.fromFile(file).toString()
            } catch (exception: Exception) {
                // Any failure removes the target file, so a broken entry is not served as a cache
                // hit later.
                file.delete()
                null
            }
        }
    }
}
