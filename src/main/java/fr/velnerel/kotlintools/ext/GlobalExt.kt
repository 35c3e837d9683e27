package fr.velnerel.kotlintools.ext

import android.os.Build
import android.util.Log
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlin.io.use

/** Check minimum Build.Version of Android
 * @param versionRequired Build.Version required to execute
 * @return true = Build.Version greater or equal; false = Build.Version lesser than versionRequired
 */
fun isVersionMoreOrEqual(versionRequired: Int): Boolean =
		(Build.VERSION.SDK_INT >= versionRequired)

/***
 * Encapsulate block in try-catch
 * @param block Code to execute in a try-catch
 * @return
 * the result of the block when executed successfully
 * null when the block throws an exception
 */
fun <T> tryCatchNull(block: () -> T): T? {
	return try {
		// Only Exception is caught; Errors still propagate.
		block()
	} catch (tr: Exception) {
		Log.e("[KotlinTools]", "-", tr)
		null
	}
}

fun download(link: String, fileName: String, path: String): String {
	// Blocking network call that must not run on the main thread; the stream is closed once copied.
	val inputStream: InputStream = URL(link).openStream()

	val file = File(path, fileName)
	// Overwrites any existing file with the same name.
	inputStream.use {
		file.outputStream().use { output ->
			inputStream.copyTo(output)
		}
	}
	return file.path
}
