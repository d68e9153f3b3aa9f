/*
 * Records one installer status report: a required state text, an optional package, release
 * version, version code and detail, and the time of the report in epoch milliseconds. Equality and
 * hashing cover all six fields, the timestamp included, so the same state reported at two
 * different times gives two unequal events.
 */
package app.update2;

import kotlin.jvm.internal.Intrinsics;

public final class InstallerEvent {
    public final String detail;
    public final String packageName;
    public final String releaseVersion;
    public final String state;
    public final long updatedAtEpochMillis;
    /**
     * Boxed so that an event can carry no version code at all; null stays distinct from every
     * number, 0 included.
     */
    public final Long versionCode;

    public InstallerEvent(String state, String packageName, String releaseVersion, Long versionCode, String detail, long updatedAtEpochMillis) {
        this.state = state;
        this.packageName = packageName;
        this.releaseVersion = releaseVersion;
        this.versionCode = versionCode;
        this.detail = detail;
        this.updatedAtEpochMillis = updatedAtEpochMillis;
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
        // state is dereferenced directly and must be non-null, while each other reference field
        // adds 0 when null. The timestamp enters last through Long.hashCode, keeping the fields in
        // the same order as equals.
        int stateHash = this.state.hashCode() * 31;
        String packageName = this.packageName;
        int packageHash = (stateHash + (packageName == null ? 0 : packageName.hashCode())) * 31;
        String releaseVersion = this.releaseVersion;
        int releaseHash = (packageHash + (releaseVersion == null ? 0 : releaseVersion.hashCode())) * 31;
        Long versionCode = this.versionCode;
        int versionHash = (releaseHash + (versionCode == null ? 0 : versionCode.hashCode())) * 31;
        String detail = this.detail;
        return Long.hashCode(this.updatedAtEpochMillis) + ((versionHash + (detail != null ? detail.hashCode() : 0)) * 31);
    }

    public final String toString() {
        // Fields print in constructor order, and a null field appends as the text "null".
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
