package app.di

import java.util.concurrent.ConcurrentHashMap

/**
 * The reader's in-memory state, shared by all reader screens of the process: the position of the
 * session per book id ([sessionPositions]) and the last saved "id|progress|locator|chapter|page|total" key
 * per book id ([savedPositionKeys]), so an unchanged position is not written again.
 */
class ReaderStateCache(
    @JvmField val sessionPositions: ConcurrentHashMap<Long, Any> = ConcurrentHashMap(),
    @JvmField val savedPositionKeys: ConcurrentHashMap<Long, String> = ConcurrentHashMap()
)
