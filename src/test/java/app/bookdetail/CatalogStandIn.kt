package app.bookdetail

import android.os.Looper
import com.caldeno.app.CaldenoApplication
import com.caldeno.app.OpdsStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The OPDS stand-in (stubs/opds_server.py, through OpdsStandIn) over [count] FB2 books written for the test: "Книга N" by
 * Анна Лесная (genre Фантастика, even N) or Иван Горный (genre Детективы, odd N).
 */
class CatalogStandIn(count: Int) : AutoCloseable {
    private val dir: File = Files.createTempDirectory("opds").toFile()
    private val server: OpdsStandIn
    val url: String get() = server.url

    init {
        for (n in 1..count) {
            val (first, last, genre) = if (n % 2 == 0) Triple("Анна", "Лесная", "Фантастика") else Triple("Иван", "Горный", "Детективы")
            OpdsStandIn.writeFb2(dir, "book%02d.fb2".format(n), "Книга $n", first, last, genre)
        }
        server = OpdsStandIn(dir)
    }

    override fun close() {
        server.close()
        dir.deleteRecursively()
    }

    companion object {
        val app get() = RuntimeEnvironment.getApplication() as CaldenoApplication

        /** Runs what is due on the main looper, moving its clock on a little (for delays such as the search pause). */
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

        /** Runs the main looper until [condition] holds (background work runs on real threads meanwhile). */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
                idle()
            }
        }
    }
}
