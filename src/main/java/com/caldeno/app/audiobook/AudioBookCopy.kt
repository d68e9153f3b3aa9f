package com.caldeno.app.audiobook

import app.library.model.AudioBook
import app.library.model.AudioBookStatus

/**
 * Kotlin named-argument copy of the Java [AudioBook] (its static copy keeps a field by a mask bit). The
 * service's status text ([statusMessage]) is stored in the row's current_chapter column.
 */
internal fun AudioBook.copy(
    filePath: String = this.filePath,
    remoteJobId: String? = this.remoteJobId,
    status: AudioBookStatus = this.status,
    processedCharacters: Long = this.processedCharacters,
    totalCharacters: Long = this.totalCharacters,
    durationMs: Long = this.durationMs,
    chaptersJson: String = this.chaptersJson,
    statusMessage: String? = this.currentChapter,
    errorMessage: String? = this.errorMessage,
): AudioBook = AudioBook.copy(
    this, filePath, remoteJobId, status, processedCharacters, totalCharacters, durationMs, chaptersJson,
    statusMessage, errorMessage, updatedAt, 0
)
