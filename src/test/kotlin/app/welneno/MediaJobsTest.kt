/*
 * Drives the module through ExampleHost under Robolectric, checking gallery paging,
 * permission-based access, cached thumbnails and story trimming. Host steps such as @grant, @media
 * and @video set up state, value() calls a JS function and requires it not to reject, and host
 * events collect in events for comparison. TimedExtractor gives samples real times where trims are
 * checked byte by byte. JUnit builds a fresh instance, and so a fresh host, for each test.
 */
package app.welneno

import android.content.ContentValues
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import app.welneno.example.ExampleHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.util.ReflectionHelpers.getField

/** Robolectric's extractor with times: sample n of a track is at n s, a sync sample. */
@Implements(MediaExtractor::class)
class TimedExtractor : ShadowMediaExtractor() {
  private val track get() = getField<Int>(this, "selectedTrackIndex")
  private val read get() = getField<IntArray>(this, "trackSampleReadPositions")
  /**
   * The track's KEY_MAX_INPUT_SIZE serves as every sample's fixed byte size.
   */
  private val chunk get() = getTrackFormat(track).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
  /**
   * Offset 6 with chunk 2 is sample 3, so its time is 3 000 000 µs.
   */
  @Implementation protected fun getSampleTime() = read[track] / chunk * 1_000_000L
  @Implementation protected fun getSampleFlags() = MediaExtractor.SAMPLE_FLAG_SYNC
  /**
   * Truncates to whole seconds: 2.5e6 lands on sample 2, as a previous-sync seek would when every
   * sample is sync.
   */
  @Implementation protected fun seekTo(timeUs: Long, mode: Int) { read[track] = (timeUs / 1_000_000).toInt() * chunk }
}

@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
  private val events = mutableListOf<String>()
  private val host = ExampleHost { events += it }
  private val src = "content://media/external/video/media/1"
  /**
   * The output path is also the job id seen in progress events.
   */
  private val out = File(host.app.cacheDir, "story.mp4")

  @After fun close() = host.close()

  private fun step(name: String, vararg args: Any?) = host.steps[name]!!(args.toList())
  /**
   * Fails the test on any rejection, so only a resolved value comes back.
   */
  private fun value(name: String, vararg args: Any?) = host.call(name, *args).also { assertEquals(null, it.error) }.value
  private fun perms(vararg kinds: String) = kinds.map { "android.permission.READ_MEDIA_$it" }.toTypedArray()
  private fun grant(vararg kinds: String) = step("@grant", *perms(*kinds))
  /**
   * All count items of one type share dateAdded, so their order within that date is decided by id.
   */
  private fun media(type: String, count: Int, date: Int) =
    step("@media", mapOf("type" to type, "name" to "$type{n}", "count" to count.toDouble(), "width" to 800.0, "height" to 600.0, "dateAdded" to date.toDouble()))
  /**
   * Passes the cursor's date and id as two arguments, both null for a first page.
   */
  private fun page(name: String, cursor: Any? = null) =
    value(name, (cursor as Map<*, *>?)?.get("date"), cursor?.get("id")) as Map<*, *>
  private fun ids(page: Map<*, *>) = (page["assets"] as List<*>).map { (it as Map<*, *>)["assetId"] }
  private fun track(mime: String, bytes: Int, chunk: Int) = mapOf("mime" to mime, "bytes" to bytes.toDouble(), "chunk" to chunk.toDouble())
  private fun video(bytes: Int, chunk: Int) =
    step("@video", src, mapOf("tracks" to listOf(track("video/avc", bytes, chunk), track("audio/mp4a-latm", bytes / 2, chunk / 2))))
  private fun progress(vararg percent: Int) = percent.map { "event onVideoProgress " + ExampleHost.json(mapOf("id" to out.path, "percent" to it)) }

  @Test fun galleryPageIsNewestFirstUnderBothNames() {
    grant("IMAGES", "VIDEO")
    media("image", 2, 100)
    media("video", 1, 200)
    val page = page("listGalleryAssets")
    // Video id 3 at date 200 comes first; images 1 and 2 share date 100, so the higher id leads.
    assertEquals(listOf("3", "2", "1"), ids(page))
    // The cursor is the last item returned, and all three items fit on one page.
    assertEquals(listOf(mapOf("date" to 100L, "id" to 1L), false, "all"), listOf(page["cursor"], page["hasMore"], page["access"]))
    assertEquals(page, page("queryStoryMedia"))
  }

  @Test fun cursorSplitsEqualDatesByIdAcrossPages() {
    grant("IMAGES", "VIDEO")
    media("image", 5, 300)
    media("video", 60, 200)
    val first = page("listGalleryAssets")
    val second = page("listGalleryAssets", first["cursor"])
    // 65 items need two pages while 60 after the cursor fit in one, so a page holds 60 to 64
    // items.
    assertEquals(true to false, first["hasMore"] to second["hasMore"])
    assertEquals(((5 downTo 1) + (65 downTo 6)).map { "$it" }, ids(first) + ids(second))
    // Exactly 60 left: no more.
    assertEquals(60 to false, page("queryStoryMedia", mapOf("date" to 300L, "id" to 1L)).let { ids(it).size to it["hasMore"] })
  }

  @Test fun accessFollowsTheGrantedPermissions() {
    media("image", 1, 100)
    media("video", 1, 200)
    fun access() = page("listGalleryAssets").let { it["access"] to ids(it) }
    assertEquals("none" to emptyList<String>(), access())
    grant("IMAGES")
    assertEquals("limited" to listOf("1"), access())
    grant("VIDEO")
    assertEquals("all" to listOf("2", "1"), access())
    shadowOf(host.app).denyPermissions(*perms("IMAGES", "VIDEO"))
    grant("VISUAL_USER_SELECTED")
    // VISUAL_USER_SELECTED without the two full grants still reads as limited, while both items
    // stay listed.
    assertEquals("limited" to listOf("2", "1"), access())
  }

  @Test fun thumbnailIsASmallCachedJpegUnderBothNames() {
    grant("IMAGES")
    media("image", 1, 100)
    val uri = "content://media/external/images/media/1"
    val thumb = value("loadGalleryThumbnail", uri) as String
    val file = File(Uri.parse(thumb).path!!)
    val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(file.path, it) }
    // JPEG start bytes, and the 800 by 600 item shrunk to 256 by 192, keeping its 4:3 shape.
    assertEquals(listOf(0xFF, 0xD8, 256, 192), file.readBytes().take(2).map { it.toInt() and 0xFF } + listOf(size.outWidth, size.outHeight))
    assertEquals(File(host.app.cacheDir, "story-gallery-thumbs"), file.parentFile)
    assertEquals(thumb, value("storyMediaThumbnail", uri))
  }

  @Test fun thumbnailNeedsAccessAndOneLiveItemPerVersion() {
    media("image", 1, 100)
    val uri = "content://media/external/images/media/1"
    assertNull(value("loadGalleryThumbnail", uri))
    grant("IMAGES", "VIDEO")
    val other = listOf("$uri?a=1", "content://media/external/audio/media/1", src, "content://media/external/images/media/2", "file:///a.jpg")
    // A query string, another media type, an unregistered id or a file URI each give null.
    other.forEach { assertNull(it, value("loadGalleryThumbnail", it)) }
    val first = value("loadGalleryThumbnail", uri)
    host.app.contentResolver.update(Uri.parse(uri), ContentValues().apply { put("date_modified", 101) }, null, null)
    val edited = value("storyMediaThumbnail", uri) as String
    // Changing date_modified yields a new cache file, so the cache follows each version of an
    // item.
    assertNotEquals(first, edited)
    // A cached one of an item that cannot be opened is dropped.
    File(Environment.getExternalStorageDirectory(), "DCIM/image1").delete()
    assertNull(value("loadGalleryThumbnail", uri))
    assertFalse(File(Uri.parse(edited).path!!).exists())
  }

  @Test fun trimCopiesEverySampleUnderBothNames() {
    video(12, 4)
    assertEquals(Uri.fromFile(out).toString(), value("transcodeStory", src, out.path, null, null))
    // video(12, 4) adds 12 video and 6 audio bytes, so 18 bytes means every sample was copied.
    assertEquals(18L, out.length())
    assertEquals(progress(0, 100), events)
    assertEquals(Uri.fromFile(out).toString(), value("prepareStoryVideo", src, out.path, 0.0, 5e6))
    assertEquals(18L, out.length())
  }

  @Config(shadows = [TimedExtractor::class])
  @Test fun trimKeepsTheRangeWithRisingProgress() {
    video(20, 2)
    // Both tracks seek to sample 2; the video sample at 2 s becomes time 0 and the end is 6 s, so
    // the samples at 3, 4 and 5 s report 25, 50 and 75.
    value("transcodeStory", src, out.path, 2.5e6, 6e6)
    // Video from its sync sample at 2 s (bytes 2n, 2n+1), audio (100 + n) from 3 s, both before 6 s, by time.
    assertEquals(listOf(4, 5, 6, 7, 103, 8, 9, 104, 10, 11, 105), out.readBytes().map { it.toInt() })
    assertEquals(progress(0, 25, 50, 75, 100), events)
    for ((from, source) in listOf(6e6 to src, 0.0 to "content://media/external/video/media/9")) {
      // An end before the start, and a source with no registered media, both reject and leave no
      // output file.
      assertTrue(host.call("prepareStoryVideo", source, out.path, from, 2e6).error != null)
      assertFalse(out.exists())
    }
  }

  @Test fun cancelWhileRunningRejectsAndLeavesNoFile() {
    video(12, 4)
    step("@tapCancel", out.path)
    assertEquals("ERR_FUNCTION_CALL: Transcoding to ${out.path} was cancelled", host.call("prepareStoryVideo", src, out.path, null, null).error)
    assertFalse(out.exists())
    // Only the opening progress event arrives before the cancellation.
    assertEquals(progress(0), events)
    // A later run to the same path is not affected and copies all 18 bytes.
    value("prepareStoryVideo", src, out.path, null, null)
    assertEquals(18L, out.length())
  }
}
