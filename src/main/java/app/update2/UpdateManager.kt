package app.update2

import android.app.Application
import app.catalog.InstallerStateStore
import java.io.File

/** The app's updater: the server client, the package installer, its saved events and the install lock. */
class UpdateManager(val application: Application) {
    @JvmField val stateStore = InstallerStateStore(application)
    @JvmField val client = UpdateClient()
    @JvmField val installer = ApkInstaller(application, stateStore)
    @JvmField val lock = InstallLock()

    /** Where the update's APK is downloaded to. */
    fun downloadTarget(update: AvailableUpdate): File {
        val version = update.manifest.release.cleanVersion().replace(Regex("[^0-9A-Za-z._-]"), "_")
        return File(File(application.cacheDir, "updates"), "caldeno-$version.apk")
    }
}
