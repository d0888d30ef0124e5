package com.lorvador.app.data.remote

/**
 * Orders highest signalScore first; both elements must be SignalCandidate.
 */
class SignalScoreComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as SignalCandidate).signalScore, (a as SignalCandidate).signalScore)
    }
}
