/*
 * Holds an immutable record of an audiobook made from a source book: its file, remote job, status,
 * character progress, duration, playback position, chapter data, error text and timestamps.
 * progressPercent turns the status and character counts into a display percentage. copy builds a
 * changed instance but always keeps the identity fields, playback position and creation time of
 * the original. equals, hashCode and toString cover every field, so two instances are equal only
 * when all sixteen values match.
 */
package app.library.model;

import c.AuthorityUtils;

import androidx.core.math.MathUtils;

import kotlin.jvm.internal.Intrinsics;

public final class AudioBook {
    public final String author;
    public final String chaptersJson;
    public final String currentChapter;
    public final long durationMs;
    public final String errorMessage;
    public final String filePath;
    public final long id;
    public final String remoteJobId;
    public final long sourceBookId;
    /**
     * Must be non-null; both the constructor and copy reject a null status.
     */
    public final AudioBookStatus status;
    public final long totalCharacters;
    public final String title;
    public final long processedCharacters;
    public final long positionMs;
    public final long createdAt;
    public final long updatedAt;

    /**
     * Only status is checked for null; every String field may be null, and no range checks are
     * made on the counts, duration, position or timestamps.
     */
    public AudioBook(long id, long sourceBookId, String title, String author, String filePath, String remoteJobId, AudioBookStatus status, long processedCharacters, long totalCharacters, long durationMs, long positionMs, String chaptersJson, String currentChapter, String errorMessage, long createdAt, long updatedAt) {
        Intrinsics.checkNotNullParameter(status, "status");
        this.id = id;
        this.sourceBookId = sourceBookId;
        this.title = title;
        this.author = author;
        this.filePath = filePath;
        this.remoteJobId = remoteJobId;
        this.status = status;
        this.processedCharacters = processedCharacters;
        this.totalCharacters = totalCharacters;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
        this.chaptersJson = chaptersJson;
        this.currentChapter = currentChapter;
        this.errorMessage = errorMessage;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /**
     * Returns 100 only for READY; otherwise it gives processed over total characters, truncated
     * and capped at 99, so a job whose counts have met still shows 99 until its status changes.
     * With 450 of 1000 characters the result is 45; with 1000 of 1000 it is 99.
     */
    public final int progressPercent() {
        if (this.status == AudioBookStatus.READY) {
            return 100;
        }
        // A zero or negative total would divide by zero or flip the sign, so the result is 0
        // instead.
        if (this.totalCharacters <= 0) {
            return 0;
        }
        // The lower bound of the clamp also turns a negative processed count into 0.
        return MathUtils.clamp((int) ((((double) this.processedCharacters) / this.totalCharacters) * 100), 0, 99);
    }

    // A set bit in mask keeps the current value of the matching field
    public static AudioBook copy(AudioBook audioBook, String filePath, String remoteJobId, AudioBookStatus status, long processedCharacters, long totalCharacters, long durationMs, String chaptersJson, String currentChapter, String errorMessage, long updatedAt, int mask) {
        // Each mask bit is 1 shifted by the field's zero-based position in the constructor's
        // parameter list, so filePath is 16 and updatedAt is 32768. Bits for id, sourceBookId,
        // title, author, positionMs and createdAt have no effect because those fields always come
        // from audioBook. For example, mask 64 | 32768 keeps status and updatedAt and takes every
        // other changeable value from the arguments.
        String newFilePath = (mask & 16) != 0 ? audioBook.filePath : filePath;
        String newRemoteJobId = (mask & 32) != 0 ? audioBook.remoteJobId : remoteJobId;
        AudioBookStatus newStatus = (mask & 64) != 0 ? audioBook.status : status;
        long newProcessedCharacters = (mask & 128) != 0 ? audioBook.processedCharacters : processedCharacters;
        long newTotalCharacters = (mask & 256) != 0 ? audioBook.totalCharacters : totalCharacters;
        long newDurationMs = (mask & 512) != 0 ? audioBook.durationMs : durationMs;
        String newChaptersJson = (mask & 2048) != 0 ? audioBook.chaptersJson : chaptersJson;
        String newCurrentChapter = (mask & 4096) != 0 ? audioBook.currentChapter : currentChapter;
        String newErrorMessage = (mask & 8192) != 0 ? audioBook.errorMessage : errorMessage;
        long newUpdatedAt = (mask & 32768) != 0 ? audioBook.updatedAt : updatedAt;
        // Throws when the resulting status is null, which happens when bit 64 is clear and the
        // status argument is null.
        Intrinsics.checkNotNullParameter(newStatus, "status");
        return new AudioBook(audioBook.id, audioBook.sourceBookId, audioBook.title, audioBook.author, newFilePath, newRemoteJobId, newStatus, newProcessedCharacters, newTotalCharacters, newDurationMs, audioBook.positionMs, newChaptersJson, newCurrentChapter, newErrorMessage, audioBook.createdAt, newUpdatedAt);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("AudioBook(id=");
        sb.append(this.id);
        sb.append(", sourceBookId=");
        sb.append(this.sourceBookId);
        sb.append(", title=");
        sb.append(this.title);
        AuthorityUtils.appendFields(sb, ", author=", this.author, ", filePath=", this.filePath);
        sb.append(", remoteJobId=");
        sb.append(this.remoteJobId);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", processedCharacters=");
        sb.append(this.processedCharacters);
        sb.append(", totalCharacters=");
        sb.append(this.totalCharacters);
        sb.append(", durationMs=");
        sb.append(this.durationMs);
        sb.append(", positionMs=");
        sb.append(this.positionMs);
        sb.append(", chaptersJson=");
        sb.append(this.chaptersJson);
        AuthorityUtils.appendFields(sb, ", currentChapter=", this.currentChapter, ", errorMessage=", this.errorMessage);
        sb.append(", createdAt=");
        sb.append(this.createdAt);
        sb.append(", updatedAt=");
        sb.append(this.updatedAt);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Folds the fields in constructor order, multiplying by 31 between steps; the nullable
     * remoteJobId, currentChapter and errorMessage add 0 when null, and updatedAt is added last
     * without a multiply.
     */
    public int hashCode() {
        int result = Long.hashCode(this.id) * 31;
        result = AuthorityUtils.hashString(AuthorityUtils.hashString(AuthorityUtils.hashString((Long.hashCode(this.sourceBookId) + result) * 31, 31, this.title), 31, this.author), 31, this.filePath);
        String remoteJobId = this.remoteJobId;
        result = (result + (remoteJobId == null ? 0 : remoteJobId.hashCode())) * 31;
        result = (this.status.hashCode() + result) * 31;
        result = (Long.hashCode(this.processedCharacters) + result) * 31;
        result = (Long.hashCode(this.totalCharacters) + result) * 31;
        result = (Long.hashCode(this.durationMs) + result) * 31;
        result = AuthorityUtils.hashString((Long.hashCode(this.positionMs) + result) * 31, 31, this.chaptersJson);
        String currentChapter = this.currentChapter;
        result = (result + (currentChapter == null ? 0 : currentChapter.hashCode())) * 31;
        String errorMessage = this.errorMessage;
        result = (result + (errorMessage != null ? errorMessage.hashCode() : 0)) * 31;
        result = (Long.hashCode(this.createdAt) + result) * 31;
        return Long.hashCode(this.updatedAt) + result;
    }

    /**
     * Compares the same sixteen fields that hashCode uses, with null-aware String comparison and
     * status compared by reference.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioBook)) {
            return false;
        }
        AudioBook audioBook = (AudioBook) other;
        return this.id == audioBook.id && this.sourceBookId == audioBook.sourceBookId && Intrinsics.areEqual(this.title, audioBook.title) && Intrinsics.areEqual(this.author, audioBook.author) && Intrinsics.areEqual(this.filePath, audioBook.filePath) && Intrinsics.areEqual(this.remoteJobId, audioBook.remoteJobId) && this.status == audioBook.status && this.processedCharacters == audioBook.processedCharacters && this.totalCharacters == audioBook.totalCharacters && this.durationMs == audioBook.durationMs && this.positionMs == audioBook.positionMs && Intrinsics.areEqual(this.chaptersJson, audioBook.chaptersJson) && Intrinsics.areEqual(this.currentChapter, audioBook.currentChapter) && Intrinsics.areEqual(this.errorMessage, audioBook.errorMessage) && this.createdAt == audioBook.createdAt && this.updatedAt == audioBook.updatedAt;
    }
}
