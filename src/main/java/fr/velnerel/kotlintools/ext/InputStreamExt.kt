package fr.velnerel.kotlintools.ext

import java.io.IOException
import java.io.InputStream

fun InputStream.inputStreamToString(): String? {
  return try {
    // available() is only an estimate, so a stream that is not fully buffered may be cut short.
    val size: Int = available()
    val buffer = ByteArray(size)
    // Ignores how many bytes were actually read.
    read(buffer, 0, size)
    String(buffer, Charsets.UTF_8)
  } catch (e: IOException) {
    null
  }
}
