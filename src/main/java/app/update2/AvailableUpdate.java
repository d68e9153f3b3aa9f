/*
 * Groups the update settings, the installed app and a fetched manifest into one value, and turns
 * the release's download path into a full URL. resolveDownloadUrl reads
 * manifest.release.downloadPath and, for relative paths, config.baseUrl, so both must be set
 * before it is called.
 */
package app.update2;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AvailableUpdate {
    public final UpdateConfig config;
    public final InstalledApp installedApp;
    public final Manifest manifest;

    public AvailableUpdate(UpdateConfig config, InstalledApp installedApp, Manifest manifest) {
        Intrinsics.checkNotNullParameter(config, "config");
        this.config = config;
        this.installedApp = installedApp;
        this.manifest = manifest;
    }

    public final String resolveDownloadUrl() {
        String downloadPath = StringsKt.trim((CharSequence) this.manifest.release.downloadPath).toString();
        if (StringsKt.startsWith(downloadPath, "http://", true) || StringsKt.startsWith(downloadPath, "https://", true)) {
            return downloadPath;
        }
        UpdateConfig config = this.config;
        config.getClass();
        String baseUrl = StringsKt.trimEnd(config.baseUrl, new char[]{'/'});
        char[] slash = {'/'};
        int length = downloadPath.length();
        int start = 0;
        CharSequence relativePath;
        // drop leading slashes so the path joins the base URL with exactly one
        while (true) {
            if (start >= length) {
                relativePath = "";
                break;
            } else if (!ArraysKt.contains(slash, downloadPath.charAt(start))) {
                relativePath = downloadPath.subSequence(start, downloadPath.length());
                break;
            } else {
                start++;
            }
        }
        return baseUrl + "/" + relativePath.toString();
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AvailableUpdate)) {
            return false;
        }
        AvailableUpdate availableUpdate = (AvailableUpdate) obj;
        if (!Intrinsics.areEqual(this.config, availableUpdate.config) || !Intrinsics.areEqual(this.installedApp, availableUpdate.installedApp) || !Intrinsics.areEqual(this.manifest, availableUpdate.manifest)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // -1442720099 is UpdateConfig's fixed hash 1061839299 times 31 after int overflow. Config
        // therefore still counts in the usual 31-based chain, while every config, being equal to
        // every other, hashes alike.
        this.config.getClass();
        return this.manifest.hashCode() + ((this.installedApp.hashCode() - 1442720099) * 31);
    }

    public final String toString() {
        return "ArgusAvailableUpdate(config=" + this.config + ", installedApp=" + this.installedApp + ", manifest=" + this.manifest + ")";
    }
}
