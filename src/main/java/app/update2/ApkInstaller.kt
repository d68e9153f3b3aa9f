/*
 * Submits a downloaded APK to the platform package installer and records each stage through
 * InstallerStateStore. install checks the install permission, streams the file into a new
 * installer session and commits it. The commit carries a broadcast PendingIntent with the package
 * name, release version and version code, and install then saves a submitted state. The installer
 * later delivers its status to InstallStatusReceiver. The receiver maps it to approval_required,
 * installed or failed, saves that with the same extras, and starts the system confirmation screen
 * when approval is needed.
 */
package app.update2

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import app.catalog.InstallerStateStore
import java.io.File

/**
 * Hands a downloaded APK to Android's package installer. Its answer comes later to
 * [InstallStatusReceiver]; every step is saved as an installer event in "argus-updater".
 */
class ApkInstaller(private val context: Context, private val stateStore: InstallerStateStore) {
    fun install(file: File, update: AvailableUpdate): InstallResult {
        val packageName = update.installedApp.packageName
        val release = update.manifest.release
        // From Android O the user must allow this app to install packages. Without that permission
        // no session is created, a failed state is saved with the message, and Rejected is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            val message = "Android не разрешает приложению устанавливать обновления."
            InstallerStateStore.saveInstallerState(stateStore, "failed", packageName, release.version, release.resolveVersionCode(), message)
            return Rejected(message)
        }
        val installer = context.packageManager.packageInstaller
        // A full install replaces the whole package, not a split of it.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        params.setSize(file.length())
        // The session id is also the PendingIntent request code. Because of that,
        // FLAG_UPDATE_CURRENT cannot overwrite the extras of another session's pending status
        // intent.
        val sessionId = installer.createSession(params)
        // use closes the session after commit. If the copy throws, the exception leaves install
        // before any state is saved.
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output) }
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(output)
            }
            // A missing version code is sent as -1, which the receiver turns back into null.
            val status = Intent(context, InstallStatusReceiver::class.java)
                .putExtra("package_name", packageName)
                .putExtra("release_version", release.version)
                .putExtra("version_code", release.resolveVersionCode() ?: -1L)
            // The installer fills in the status extras, so the intent must stay mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).intentSender)
        }
        // Submitted means only that the session was handed over. The real result arrives later at
        // the receiver.
        InstallerStateStore.saveInstallerState(stateStore, "submitted", packageName, release.version, release.resolveVersionCode(), null)
        return Submitted()
    }
}

/** Receives the package installer's status for an update session and saves it as the last installer event. */
class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a status extra are ignored, so nothing is saved for them.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val state = when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> "approval_required"
            PackageInstaller.STATUS_SUCCESS -> "installed"
            else -> "failed"
        }
        // Any code of 0 or below, including the -1 sent for a missing code, is saved as null. For
        // example, an intent carrying -1 stores no version code.
        val versionCode = intent.getLongExtra("version_code", -1L).takeIf { it > 0 }
        // The receiver has no injected store, so it builds one from its own context.
        InstallerStateStore.saveInstallerState(
            InstallerStateStore(context), state, intent.getStringExtra("package_name"),
            intent.getStringExtra("release_version"), versionCode, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        )
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Android asks the user to confirm the install on its own screen.
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // The receiver's context is not an activity, so the confirmation screen needs a new
            // task.
            confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }
}
