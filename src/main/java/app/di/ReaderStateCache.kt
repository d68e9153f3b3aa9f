package app.di

import java.util.concurrent.ConcurrentHashMap

/**
 * The reader's in-memory state, shared by all reader screens of the process: the position of the
 * session per book id ([secondary]) and the last saved "id|progress|locator|chapter|page|total" key
 * per book id ([tertiary]), so an unchanged position is not written again.
 */
class ReaderStateCache(
    @JvmField val secondary: ConcurrentHashMap<Long, Any> = ConcurrentHashMap(),
    @JvmField val tertiary: ConcurrentHashMap<Long, String> = ConcurrentHashMap()
)
