/*
 * Yields the ranges of text between delimiter matches, using the finder in source.nextMatch, which
 * returns a (start, length) pair or null. Each search starts at the end of the previous match, and
 * the last range runs to the end of the input. For example, with input "a,b" and a comma finder,
 * it yields 0..0, then 2..2, then stops.
 */
package app.text

import app.sequences.DelimitedSequence

class SplitRangeIterator(private val source: DelimitedSequence) : Iterator<IntRange> {
    private var nextRange: IntRange? = null
    private var state = -1
    private var currentStart = 0.coerceIn(0, (source.input as CharSequence).length)
    private var nextSearch = currentStart

    @Suppress("UNCHECKED_CAST")
    private fun computeNext() {
        val input = this.source.input as CharSequence
        // A nextSearch of -1 means the final range has already been produced.
        if (this.nextSearch < 0) {
            this.state = 0
            this.nextRange = null
            return
        }
        // This branch is reached only after an empty match at the very end. For "ab" with an empty
        // match at 2, the next search starts at 3, so the final range is 2..1, which is empty.
        if (this.nextSearch > input.length) {
            this.nextRange = currentStart .. input.lastIndex
            this.nextSearch = -1
        } else {
            val match = (this.source.nextMatch as (CharSequence, Int) -> Pair<Int, Int>?)(input, this.nextSearch)
            if (match == null) {
                this.nextRange = currentStart .. input.lastIndex
                this.nextSearch = -1
            } else {
                val start = match.first
                val length = match.second
                this.nextRange = currentStart until start
                currentStart = start + length
                // An empty match moves the search on by one so it cannot match the same spot again.
                this.nextSearch = if (length == 0) currentStart + 1 else currentStart
            }
        }
        this.state = 1
    }

    override fun hasNext(): Boolean {
        if (state == -1) {
            computeNext()
        }
        return state == 1
    }

    override fun next(): IntRange {
        if (state == -1) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val result = nextRange!!
        nextRange = null
        state = -1
        return result
    }
}
