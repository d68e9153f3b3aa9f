/*
 * Supplies an object for the generation service: kind 0 returns the service's application, and any
 * other kind returns a new AudiobookApi built on the service.
 */
package app.audiobook.background

import com.caldeno.app.CaldenoApplication
import com.caldeno.app.audiobook.AudioBookGenerationService

class ServiceApplicationProvider(private val service: AudioBookGenerationService, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                service.application as CaldenoApplication
            }
            else -> AudiobookApi(service)
        }
    }
}
