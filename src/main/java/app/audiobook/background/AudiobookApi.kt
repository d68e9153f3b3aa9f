/*
 * Talks to a remote audiobook service over HTTP. It can check the service's health, upload a
 * source book as a multipart form, poll a conversion job, download the finished file and delete a
 * job. Every request goes through openConnection, which reads the stored token and sends it as a
 * bearer header, and every public method disconnects its connection in a finally block. Non-2xx
 * responses become HttpErrorException, and job JSON is mapped to RemoteJob by toRemoteJob.
 */
package app.audiobook.background

import android.content.Context
import com.caldeno.app.CaldenoApplication
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID

internal class AudiobookApi(context: Context) {
    /**
     * Read once at construction, so a later change in settings only affects new instances; the
     * cast throws if the application object is not a CaldenoApplication.
     */
    private val baseUrl = (context.applicationContext as CaldenoApplication).getSettingsRepository().getAudioServiceUrl()
    private val tokenStore = EncryptedDeviceStore(context)

    fun checkHealth() {
        if (tokenStore.readDecrypted().isBlank()) throw IllegalStateException("Подключите аудиосервис в настройках приложения")
        // Shorter timeouts than openConnection's 30 s connect and 60 s read defaults, so an
        // unreachable service fails in about eight seconds.
        val connection = openConnection("health").apply {
            connectTimeout = 8_000
            readTimeout = 8_000
        }
        try {
            val body = connection.readResponseBody()
            // Health passes only when the JSON field status is exactly "ok"; a body that is not
            // JSON throws JSONException instead.
            if (JSONObject(body).optString("status") != "ok") throw IllegalStateException("CMP пока не готов к изготовлению аудиокниг")
        } finally {
            connection.disconnect()
        }
    }

    fun uploadBook(file: File, title: String, author: String): RemoteJob {
        require(file.isFile) { "Файл исходной книги не найден" }
        val boundary = "caldeno-${UUID.randomUUID()}"
        val connection = openConnection("v1/audiobooks").apply {
            requestMethod = "POST"
            doOutput = true
            // Chunked streaming sends the book without buffering it all in memory and without
            // needing a Content-Length.
            setChunkedStreamingMode(256 * 1024)
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        try {
            BufferedOutputStream(connection.outputStream, 256 * 1024).use { output ->
                output.writeFormField(boundary, "title", title)
                output.writeFormField(boundary, "author", author)
                // Quotes would break the filename parameter of the part header
                val safeName = file.name.replace('"', '_')
                // The file part follows the same layout as writeFormField, but adds a filename and
                // a content type taken from mimeTypeOf.
                output.writeAscii("--$boundary\r\n")
                output.writeAscii("Content-Disposition: form-data; name=\"book\"; filename=\"$safeName\"\r\n")
                output.writeAscii("Content-Type: ${mimeTypeOf(file)}\r\n\r\n")
                file.inputStream().buffered(256 * 1024).use { input -> input.copyTo(output, 256 * 1024) }
                // The closing delimiter is the boundary followed by "--", which ends the multipart
                // body.
                output.writeAscii("\r\n--$boundary--\r\n")
            }
            // The output stream is already closed by use here, so reading the response completes
            // the upload.
            return connection.readResponseBody().toRemoteJob()
        } finally {
            connection.disconnect()
        }
    }

    fun getJob(jobId: String): RemoteJob {
        val connection = openConnection("v1/audiobooks/$jobId")
        try {
            return connection.readResponseBody().toRemoteJob()
        } finally {
            connection.disconnect()
        }
    }

    fun downloadAudiobook(file: File, jobId: String) {
        val connection = openConnection("v1/audiobooks/$jobId/file").apply {
            // A ten-minute read timeout allows for slow transfers of large audio files.
            readTimeout = 10 * 60_000
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) throw HttpErrorException(connection.responseCode)
            file.parentFile?.mkdirs()
            connection.inputStream.buffered(256 * 1024).use { input ->
                FileOutputStream(file).buffered(256 * 1024).use { output -> input.copyTo(output, 256 * 1024) }
            }
            // A download that produces no file, or a zero-length one, is treated as a failure.
            if (!file.isFile || file.length() <= 0L) throw IllegalStateException("Сервер вернул пустой M4A-файл")
        } finally {
            connection.disconnect()
        }
    }

    fun deleteAudiobook(jobId: String): Boolean {
        val connection = openConnection("v1/audiobooks/$jobId").apply {
            requestMethod = "DELETE"
        }
        try {
            val code = connection.responseCode
            // Any non-2xx status except 404 throws.
            if (code !in 200..299 && code != 404) throw HttpErrorException(code)
            // A missing job counts as already deleted
            if (code == 404) {
                connection.errorStream?.close()
                return true
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // Even a 2xx reply returns false unless the body reports status "deleted".
            return JSONObject(body).optString("status") == "deleted"
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(path: String): HttpURLConnection {
        val token = tokenStore.readDecrypted()
        if (token.isBlank()) throw IllegalStateException("Подключите аудиосервис в настройках приложения")
        // One slash always joins the parts, whether or not baseUrl ends with one. For example,
        // "health" becomes ".../caldeno-tts/health".
        val url = "${baseUrl.trimEnd('/')}/$path"
        return (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 60_000
            useCaches = false
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
        }
    }

    private companion object {
        fun HttpURLConnection.readResponseBody(): String {
            val code = responseCode
            // The status is checked before reading, so an error response never reaches the JSON
            // parser.
            if (code !in 200..299) throw HttpErrorException(code)
            return inputStream.bufferedReader().use { it.readText() }
        }

        fun String.toRemoteJob(): RemoteJob {
            val json = JSONObject(this)
            // Missing id or status throws JSONException. Numeric fields default to 0 and stage to
            // an empty string. Chapters stay as raw JSON text, or "[]" when absent. currentChapter
            // and error become null when blank or when optString returns "null" for a JSON null.
            return RemoteJob(
                json.getString("id"),
                json.getString("status"),
                json.optString("stage"),
                json.optLong("processedCharacters"),
                json.optLong("totalCharacters"),
                json.optString("currentChapter").takeUnless { it.isBlank() || it == "null" },
                json.optLong("durationMs"),
                json.optJSONArray("chapters")?.toString() ?: "[]",
                json.optString("error").takeUnless { it.isBlank() || it == "null" },
            )
        }

        /**
         * Matches on the lowercased extension. For example, "Book.FB2" gives "fb2" and the
         * FictionBook type, while a name with no dot gives "" and falls back to octet-stream.
         */
        fun mimeTypeOf(file: File): String = when (file.name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "epub" -> "application/epub+zip"
            "fb2" -> "application/x-fictionbook+xml"
            else -> "application/octet-stream"
        }

        /**
         * Used for part headers; any non-ASCII character, such as one in a filename, is encoded as
         * '?'.
         */
        fun BufferedOutputStream.writeAscii(value: String) = write(value.toByteArray(Charsets.US_ASCII))

        fun BufferedOutputStream.writeFormField(boundary: String, name: String, value: String) {
            writeAscii("--$boundary\r\n")
            writeAscii("Content-Disposition: form-data; name=\"$name\"\r\n")
            writeAscii("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
            // The value is encoded as UTF-8 to match the charset declared in this part's header.
            write(value.toByteArray(Charsets.UTF_8))
            writeAscii("\r\n")
        }
    }
}
