/*
 * Immutable value record describing a job: id, status and stage strings, processed and total
 * character counters, the current chapter, a duration, a chapters JSON string and an error text.
 * equals, hashCode and toString each cover all nine fields, so two records with equal fields
 * behave as the same key in maps and sets.
 */
package app.audiobook.background;

import util.AuthorityUtils;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteJob {
    public final String chaptersJson;
    public final String currentChapter;
    public final long durationMs;
    public final String error;
    public final String id;
    public final long processedCharacters;
    public final String stage;
    public final String status;
    public final long totalCharacters;

    /**
     * Fields are stored exactly as given and nothing is checked, so processedCharacters may exceed
     * totalCharacters.
     */
    public RemoteJob(String id, String status, String stage, long processedCharacters, long totalCharacters, String currentChapter, long durationMs, String chaptersJson, String error) {
        this.id = id;
        this.status = status;
        this.stage = stage;
        this.processedCharacters = processedCharacters;
        this.totalCharacters = totalCharacters;
        this.currentChapter = currentChapter;
        this.durationMs = durationMs;
        this.chaptersJson = chaptersJson;
        this.error = error;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteJob)) {
            return false;
        }
        RemoteJob remoteJob = (RemoteJob) obj;
        // The string fields are compared through Intrinsics.areEqual. The long counters and the duration use
        // ==.
        return Intrinsics.areEqual(this.id, remoteJob.id) && Intrinsics.areEqual(this.status, remoteJob.status) && Intrinsics.areEqual(this.stage, remoteJob.stage) && this.processedCharacters == remoteJob.processedCharacters && this.totalCharacters == remoteJob.totalCharacters && Intrinsics.areEqual(this.currentChapter, remoteJob.currentChapter) && this.durationMs == remoteJob.durationMs && Intrinsics.areEqual(this.chaptersJson, remoteJob.chaptersJson) && Intrinsics.areEqual(this.error, remoteJob.error);
    }

    public final int hashCode() {
        // Fields are folded in declaration order, starting with id, status and stage, then the two
        // counters, multiplying by 31 between steps. id is dereferenced directly, so a null id
        // throws here.
        int hash = (Long.hashCode(this.totalCharacters) + ((Long.hashCode(this.processedCharacters) + AuthorityUtils.hashWithString(AuthorityUtils.hashWithString(this.id.hashCode() * 31, 31, this.status), 31, this.stage)) * 31)) * 31;
        String chapter = this.currentChapter;
        // A null currentChapter contributes 0. Duration follows, then chaptersJson is folded in
        // through AuthorityUtils.hashWithString with 31.
        int combined = AuthorityUtils.hashWithString((Long.hashCode(this.durationMs) + ((hash + (chapter == null ? 0 : chapter.hashCode())) * 31)) * 31, 31, this.chaptersJson);
        String errorText = this.error;
        // A null error adds 0 to the final value.
        return combined + (errorText != null ? errorText.hashCode() : 0);
    }

    /**
     * Fields print in constructor order, giving text such as RemoteJob(id=7, status=done, …,
     * error=null).
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("RemoteJob(id=");
        sb.append(this.id);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", stage=");
        sb.append(this.stage);
        sb.append(", processedCharacters=");
        sb.append(this.processedCharacters);
        sb.append(", totalCharacters=");
        sb.append(this.totalCharacters);
        sb.append(", currentChapter=");
        sb.append(this.currentChapter);
        sb.append(", durationMs=");
        sb.append(this.durationMs);
        sb.append(", chaptersJson=").append(this.chaptersJson).append(", error=").append(this.error);
        return sb.append(")").toString();
    }
}
