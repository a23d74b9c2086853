package app.welneno.bridge

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

internal object StoryTranscoder {
    // Running jobs by output path, the id that cancelJob takes.
    private val jobs = ConcurrentHashMap<String, Job>()

    // One kept track with an extractor of its own, so each extractor has a single selected track.
    private class TrackReader(val extractor: MediaExtractor, val format: MediaFormat) {
        val isVideo = format.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")
        val buffer: ByteBuffer = ByteBuffer.allocate(format.intOr(MediaFormat.KEY_MAX_INPUT_SIZE, 1 shl 20))
        var muxerTrack = -1
        var done = false
    }

    suspend fun transcodeStory(
        context: Context,
        sourcePath: String,
        outputPath: String,
        startUs: Long?,
        endUs: Long?,
        onProgress: (Int) -> Unit,
    ): String = try {
        withContext(Dispatchers.IO) {
            val job = coroutineContext.job
            val startAt = startUs ?: 0L
            val output = File(localPath(outputPath))
            val opened = mutableListOf<MediaExtractor>()
            var muxer: MediaMuxer? = null
            var finished = false
            try {
                // A second call for the same output waits until the earlier job is cancelled and gone.
                jobs.put(outputPath, job)?.cancelAndJoin()
                require(endUs == null || endUs > startAt) { "endUs $endUs is not after startUs $startAt" }
                val probe = openExtractor(context, sourcePath, opened)
                val kept = (0 until probe.trackCount).filter {
                    val mime = probe.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty()
                    mime.startsWith("video/") || mime.startsWith("audio/")
                }
                require(kept.isNotEmpty()) { "$sourcePath has no video or audio track" }
                val readers = kept.mapIndexed { position, track ->
                    val extractor = if (position == 0) probe else openExtractor(context, sourcePath, opened)
                    extractor.selectTrack(track)
                    // Lands on the sync sample at or before startAt; every audio sample is a sync sample.
                    extractor.seekTo(startAt, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    TrackReader(extractor, extractor.getTrackFormat(track))
                }
                output.parentFile?.mkdirs()
                val writer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                muxer = writer
                readers.forEach { it.muxerTrack = writer.addTrack(it.format) }
                readers.firstOrNull { it.isVideo }?.let {
                    writer.setOrientationHint(it.format.intOr(MediaFormat.KEY_ROTATION, 0))
                }
                writer.start()
                // Progress runs over the sample times from the first written sample to endUs, or to
                // the longest track's duration when endUs is null.
                val endAt = endUs ?: readers.maxOf { it.format.longOr(MediaFormat.KEY_DURATION, 0L) }
                var baseUs = -1L
                var reported = 0
                onProgress(0)
                val info = MediaCodec.BufferInfo()
                while (true) {
                    ensureActive()
                    // The track whose next sample is earliest goes first, which interleaves the output.
                    val reader = readers.filter { !it.done }.minByOrNull { it.extractor.sampleTime } ?: break
                    val extractor = reader.extractor
                    val timeUs = extractor.sampleTime
                    reader.buffer.clear()
                    val size = extractor.readSampleData(reader.buffer, 0)
                    if (size < 0 || timeUs < 0 || (endUs != null && timeUs >= endUs)) {
                        reader.done = true
                        continue
                    }
                    // Video keeps the samples from its sync frame on, audio the ones from startAt on. The
                    // first written sample is time 0; a later one before it (a leading B-frame) is dropped.
                    if ((reader.isVideo || timeUs >= startAt) && timeUs >= baseUs) {
                        if (baseUs < 0) baseUs = timeUs
                        val sync = extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
                        info.set(0, size, timeUs - baseUs, if (sync) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
                        writer.writeSampleData(reader.muxerTrack, reader.buffer, info)
                        val percent = if (endAt > baseUs) (timeUs - baseUs) * 100 / (endAt - baseUs) else 0L
                        if (percent in reported + 1..99) onProgress(percent.toInt().also { reported = it })
                    }
                    if (!extractor.advance()) reader.done = true
                }
                writer.stop()
                onProgress(100)
                finished = true
                Uri.fromFile(output).toString()
            } finally {
                opened.forEach { it.release() }
                // release() also stops a muxer that is still started, which throws when it holds no sample.
                muxer?.let { runCatching { it.release() } }
                if (!finished) output.delete()
                jobs.remove(outputPath, job)
            }
        }
    } catch (exception: CancellationException) {
        // cancelJob or release ended the job while the caller is still active. A plain exception
        // makes the call reject; a CancellationException would end the caller's coroutine silently.
        currentCoroutineContext().ensureActive()
        throw IOException("Transcoding to $outputPath was cancelled", exception)
    }

    fun cancelJob(id: String) {
        jobs[id]?.cancel()
    }

    fun release() {
        jobs.values.forEach { it.cancel() }
    }

    private fun MediaFormat.intOr(key: String, default: Int) =
        if (containsKey(key)) getInteger(key) else default

    private fun MediaFormat.longOr(key: String, default: Long) =
        if (containsKey(key)) getLong(key) else default

    private fun localPath(path: String) =
        if (path.startsWith("file://")) Uri.parse(path).path ?: path else path

    private fun openExtractor(context: Context, sourcePath: String, opened: MutableList<MediaExtractor>) =
        MediaExtractor().also {
            // Listed before setDataSource, so the caller's finally also releases it when that throws.
            opened += it
            if (sourcePath.startsWith("content://")) {
                it.setDataSource(context, Uri.parse(sourcePath), null)
            } else {
                it.setDataSource(localPath(sourcePath))
            }
        }
}
