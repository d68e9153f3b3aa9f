package crash

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** Keeps the last uncaught crash of the app in files/crash.log, so it outlives the process. */
class CrashReporter(private val context: Context) {
    /** The handler this reporter installed, null until the application installs one. */
    @JvmField var crashHandler: CrashHandler? = null

    fun record(thread: Thread, error: Throwable) {
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        File(context.filesDir, "crash.log").writeText("${System.currentTimeMillis()} ${thread.name}\n$trace")
    }
}

/** Records an uncaught exception, then hands it to the handler that was the default before. */
class CrashHandler(
    private val reporter: CrashReporter,
    private val previous: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, error: Throwable) {
        // A failing write must not hide the crash from the previous handler.
        runCatching { reporter.record(thread, error) }
        previous?.uncaughtException(thread, error)
    }
}
