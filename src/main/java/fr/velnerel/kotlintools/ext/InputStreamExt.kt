package fr.velnerel.kotlintools.ext

import java.io.IOException
import java.io.InputStream

fun InputStream.inputStreamToString(): String? {
  return try {
    // Reads to the end of the stream, however much of it is buffered yet.
    val buffer = readBytes()
    String(buffer, Charsets.UTF_8)
  } catch (e: IOException) {
    null
  }
}
