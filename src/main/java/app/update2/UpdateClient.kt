/*
 * Fetches the update manifest and downloads the APK over HttpURLConnection, with a 15 s connect
 * timeout and a 60 s read timeout set in open. fetchManifest reads the body even on error statuses
 * and passes both status and body to ReleaseFetcher. download streams into a .part file beside the
 * target while hashing. It checks size and SHA-256 against the manifest, and only then replaces
 * the target.
 */
package app.update2

import json.Queue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Talks to the update server: the release manifest and the APK download. */
class UpdateClient {
    /** GETs the manifest of the latest release; null when the server has none (HTTP 404). */
    fun fetchManifest(config: UpdateConfig): Manifest? {
        val url = config.manifestUrl()
        val connection = open(url)
        try {
            val status = connection.responseCode
            // Statuses of 400 and above are read from the error stream, which may be null. A null
            // stream gives an empty body.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return ReleaseFetcher(Queue(), url).invoke(status, body) as Manifest?
        } finally {
            // Disconnects whether parsing returns or throws.
            connection.disconnect()
        }
    }

    companion object {
        private fun open(url: String): HttpURLConnection =
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
            }

        /**
         * Downloads the update's APK into [file]. The bytes must match the manifest's size and
         * SHA-256, or nothing is kept and this throws.
         */
        @JvmStatic
        fun download(file: File, update: AvailableUpdate) {
            val release = update.manifest.release
            val url = update.resolveDownloadUrl()
            val partial = File(file.path + ".part")
            val digest = MessageDigest.getInstance("SHA-256")
            val connection = open(url)
            try {
                // Only exactly 200 is accepted. Any other code throws before any file is created.
                if (connection.responseCode != 200) {
                    throw IllegalStateException("Argus вернул HTTP ${connection.responseCode} для $url.")
                }
                // Creates the target's directory, which also holds the .part file because it
                // shares the target's path.
                file.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            // The digest sees exactly the bytes written, so the hash describes the
                            // saved file.
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            // Lowercase hex, two digits per byte, giving 64 characters for SHA-256.
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            // The manifest hash is trimmed and compared ignoring case. Either a size or a hash
            // mismatch rejects the file.
            if (partial.length() != release.packageSizeBytes || !sha256.equals(release.sha256.trim(), ignoreCase = true)) {
                partial.delete()
                throw IllegalStateException("Скачанный пакет не совпадает с манифестом Argus (размер или SHA-256).")
            }
            // Removes any earlier target so renameTo does not meet an existing file.
            file.delete()
            // If renaming fails, the verified .part file is left in place and this throws.
            if (!partial.renameTo(file)) {
                throw IllegalStateException("Не удалось сохранить пакет обновления в $file.")
            }
        }
    }
}
