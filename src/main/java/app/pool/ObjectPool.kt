package app.pool

import pooling.PooledItem

/**
 * Fixed-capacity LIFO stack: slots below size hold instances, and slots from size up to the end
 * are null.
 */
open class ObjectPool {
    var size: Int = 0
    val pool: Array<Any?>

    /**
     * Creates a new [ObjectPool].
     *
     * @param maxSize max pool size (> 0).
     */
    constructor(maxSize: Int) {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
        pool = arrayOfNulls<Any>(maxSize)
    }

    /**
     * Creates a new [ObjectPool] with a pool of 256 slots.
     */
    constructor() {
        pool = arrayOfNulls<Any>(256)
    }

    /**
     * Acquire an instance from the pool.
     *
     * @return the instance or null if there are no instances.
     */
    open fun acquire(): Any? {
        val currentSize = size

        if (currentSize > 0) {
            val lastIndex: Int = currentSize - 1

            val instance = pool[lastIndex] as Any
            // Nulling the vacated slot keeps every index at or above size empty.
            pool[lastIndex] = null
            size--
            return instance
        }

        return null
    }

    /**
     * Add the instance to the pool.
     *
     * @param instance the instance to add (not added if there is no room in the pool).
     */
    open fun recycle(instance: PooledItem?) {
        val currentSize: Int = size
        // When the pool is full the instance is dropped without notice, and unlike release there
        // is no duplicate check.
        if (currentSize < pool.size) {
            pool[currentSize] = instance
            size = currentSize + 1
        }
    }

    /**
     * Add the instance to the pool.
     *
     * @param instance the instance to release.
     * @return true if the instance could be added to the pool.
     * @throws IllegalStateException if this instance is already in the pool.
     */
    open fun release(instance: Any): Boolean {
        val currentSize: Int = size
        var index = 0

        // This is an identity scan over the filled slots, so release costs O(size). Equal but
        // distinct objects are still accepted.
        while (index < currentSize) {
            if (pool[index] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
            index++
        }

        val freeIndex: Int = size

        if (freeIndex < pool.size) {
            pool[freeIndex] = instance
            size = freeIndex + 1
            return true
        }

        return false
    }
}
