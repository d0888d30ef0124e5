/*
 * Sorts SignalCandidate values using signalScore alone; equal scores compare as equal.
 */
package com.lorvador.app.data.remote

/**
 * Orders highest signalScore first.
 */
class SignalScoreComparator : Comparator<SignalCandidate> {
    override fun compare(a: SignalCandidate, b: SignalCandidate): Int {
        // Arguments are swapped: 80 against 65 gives a negative result.
        return compareValues(b.signalScore, a.signalScore)
    }
}
