package notifications

import android.app.NotificationChannel
import android.app.NotificationManager

/** The notification channel "audiobook_generation" of the audiobook generation service (minSdk 26 has channels). */
object AudioBookChannels {
    const val ID = "audiobook_generation"
    private var channel: NotificationChannel? = null

    /** Builds the channel once: low importance, since its progress notification is ongoing and silent. */
    fun prepare() {
        if (channel == null) {
            channel = NotificationChannel(ID, "Создание аудиокниг", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Ход создания аудиокниг и их готовность"
                setShowBadge(false)
            }
        }
    }

    fun create(): NotificationChannel {
        prepare()
        return channel!!
    }
}
