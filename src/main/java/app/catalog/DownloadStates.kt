package app.catalog

/** Kotlin callers' named-argument form of [DownloadState]: a state is running only when [running] says so. */
fun DownloadState(progress: Int = 0, running: Boolean = false, bookId: Long? = null, error: String? = null): DownloadState =
    DownloadState(progress, bookId, error, if (running) 0 else 2)
