/*
 * Iterates a generated sequence lazily. The first item comes from the seed function held in
 * nextMatch, and each later item comes from applying the input function to the previous one. A
 * null result ends the sequence.
 */
package app.sequences

internal class GeneratorIterator<T : Any>(private val generator: DelimitedSequence) : Iterator<T> {
    private var nextItem: T? = null

    // -2: not started, -1: next item not computed yet, 0: exhausted, 1: item ready
    private var state = -2

    @Suppress("UNCHECKED_CAST")
    private fun computeNext() {
        nextItem = if (state == -2) (generator.nextMatch as () -> T?)() else (generator.input as (T) -> T?)(nextItem!!)
        state = if (nextItem == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }

    @Suppress("UNCHECKED_CAST")
    override fun next(): T {
        if (state < 0) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val result = nextItem as T
        // Setting -1 delays computing the next item until hasNext or next asks for it.
        state = -1
        return result
    }
}
