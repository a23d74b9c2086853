package app.welneno.example

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

/**
 * The phone's image decoder for file descriptors: Robolectric's legacy ImageDecoder lacks the
 * SDK 35 form of its native nCreate(FileDescriptor, length, ...), which ContentResolver.loadThumbnail
 * reaches, so this reads the image's bytes and hands them to the byte-array form Robolectric has.
 */
@Implements(ImageDecoder::class)
class ThumbnailDecoderShadow : ShadowImageDecoder() {
  companion object {
    @JvmStatic
    @Implementation(minSdk = 34)
    protected fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder {
      // The descriptor stands at the image's start; a negative length means up to its end.
      val input = FileInputStream(fd)
      val bytes = if (length < 0) input.readBytes() else input.readNBytes(length.toInt())
      return ShadowImageDecoder.nCreate(bytes, 0, bytes.size, preferAnimation, src)
    }
  }
}
