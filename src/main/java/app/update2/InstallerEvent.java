package app.update2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Only state must be non-null. Every other field may be null and adds 0 to the hash, except the
 * timestamp, which is a primitive.
 */
public final class InstallerEvent {
    public final String detail;
    public final String packageName;
    public final String releaseVersion;
    public final String state;
    public final long updatedAtEpochMillis;
    /**
     * Boxed so that an absent version code stays null rather than 0. equals compares it by value,
     * not by reference.
     */
    public final Long versionCode;

    public InstallerEvent(String str, String str2, String str3, Long l, String str4, long j) {
        this.state = str;
        this.packageName = str2;
        this.releaseVersion = str3;
        this.versionCode = l;
        this.detail = str4;
        this.updatedAtEpochMillis = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InstallerEvent)) {
            return false;
        }
        InstallerEvent installerEvent = (InstallerEvent) obj;
        if (Intrinsics.areEqual(this.state, installerEvent.state) && Intrinsics.areEqual(this.packageName, installerEvent.packageName) && Intrinsics.areEqual(this.releaseVersion, installerEvent.releaseVersion) && Intrinsics.areEqual(this.versionCode, installerEvent.versionCode) && Intrinsics.areEqual(this.detail, installerEvent.detail) && this.updatedAtEpochMillis == installerEvent.updatedAtEpochMillis) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        int hashCode0 = this.state.hashCode() * 31;
        String str0 = this.packageName;
        int d = (hashCode0 + (str0 == null ? 0 : str0.hashCode())) * 31;
        String str = this.releaseVersion;
        int hashCode = (d + (str == null ? 0 : str.hashCode())) * 31;
        Long l = this.versionCode;
        int hashCode2 = (hashCode + (l == null ? 0 : l.hashCode())) * 31;
        String str2 = this.detail;
        // The timestamp is folded in last. Two events that differ only by time are still unequal.
        return Long.hashCode(this.updatedAtEpochMillis) + ((hashCode2 + (str2 != null ? str2.hashCode() : 0)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ArgusInstallerEvent(state=");
        sb.append(this.state);
        sb.append(", packageName=");
        sb.append(this.packageName);
        sb.append(", releaseVersion=");
        sb.append(this.releaseVersion);
        sb.append(", versionCode=");
        sb.append(this.versionCode);
        sb.append(", detail=");
        sb.append(this.detail);
        sb.append(", updatedAtEpochMillis=");
        sb.append(this.updatedAtEpochMillis);
        sb.append(")");
        return sb.toString();
    }
}
