package app.library.model

/** Generation state of an audiobook; [value] is what the audiobooks.status column stores. */
enum class AudioBookStatus(@JvmField val value: String) {
    QUEUED("queued"),
    GENERATING("generating"),
    READY("ready"),
    FAILED("failed"),
    CANCELLED("cancelled"),
}
