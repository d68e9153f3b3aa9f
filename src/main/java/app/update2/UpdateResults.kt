package app.update2

/** No newer release; [manifest] is null when the server has no release at all. */
data class UpToDate(val manifest: Manifest?) : UpdateResult {
    /** The release manifest, under the name the update task reads. */
    val release: Manifest? get() = manifest
}

/** The download or the installer hand-off failed. */
data class InstallFailed(val message: String) : InstallResult

/** Lets one update download-and-install run at a time: taken before it starts, released when it ends. */
class InstallLock {
    private val held = java.util.concurrent.atomic.AtomicBoolean(false)

    fun tryAcquire(): Boolean = held.compareAndSet(false, true)

    fun release() = held.set(false)
}
