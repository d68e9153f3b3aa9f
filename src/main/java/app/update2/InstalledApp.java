/*
 * Describes the app as installed: package name, numeric version code and an optional version name,
 * compared field by field.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledApp {
    public final String packageName;
    public final long versionCode;
    public final String versionName;

    public InstalledApp(long versionCode, String packageName, String versionName) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstalledApp)) {
            return false;
        }
        InstalledApp installedApp = (InstalledApp) obj;
        if (!Intrinsics.areEqual(this.packageName, installedApp.packageName) || this.versionCode != installedApp.versionCode || !Intrinsics.areEqual(this.versionName, installedApp.versionName)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Chains the three fields with the multiplier 31. The version code is folded to an int by
        // XOR of its high and low 32 bits, the same as Long.hashCode. A null versionName adds 0,
        // matching equals, which treats two null names as equal.
        int result = this.packageName.hashCode() * 31;
        long code = this.versionCode;
        int codeHash = (result + ((int) (code ^ (code >>> 32)))) * 31;
        String name = this.versionName;
        return codeHash + (name == null ? 0 : name.hashCode());
    }

    public final String toString() {
        return "ArgusInstalledApp(packageName=" + this.packageName + ", versionCode=" + this.versionCode + ", versionName=" + this.versionName + ")";
    }
}
