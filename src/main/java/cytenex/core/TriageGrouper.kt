package cytenex.core

/**
 * Triage group membership: assign each window a group id by greedy matching against each group's
 * first member under cosine similarity, then keep just the first N groups and let the rest expire
 * unseen.
 */
object TriageGrouper {

    /**
     * Greedy single-pass grouping in arrival order: a clip joins the first existing group whose
     * seed has cosine >= `thresholds.triageGroup` to it, otherwise founds a new group. Returns
     * one 0-based group id per input embedding (same order), numbered by order of first appearance.
     */
    fun group(embeddings: List<FloatArray>, thresholds: Thresholds): List<Int> {
        // O(N²): each clip is compared against all prior seeds.
        val seeds = mutableListOf<FloatArray>()
        return embeddings.map { emb ->
            val existing = seeds.indexOfFirst {
                // The earliest qualifying group wins even when a later seed is closer. Seeds are
                // never updated, so a clip is judged only against each group's founder.
                PersonalMatcher.cosine(it, emb) >= thresholds.triageGroup
            }
            if (existing >= 0) existing else {
                seeds.add(emb)
                // The new seed's index is also its group id, so ids stay dense and 0-based.
                seeds.size - 1
            }
        }
    }

    /** Result of capping a backlog to a limited number of groups. */
    data class Capped(val keptIndices: List<Int>, val droppedCount: Int)

    /**
     * Overflow cap: keep only the clips in the first `thresholds.triageGroupCap` groups to appear
     * (preserving original order) and let the rest expire unseen. With no more groups than the cap,
     * nothing is dropped.
     */
    fun capGroups(groupIds: List<Int>, thresholds: Thresholds): Capped {
        // Groups are taken in order of first appearance.
        val keptGroups = groupIds.distinct().take(thresholds.triageGroupCap).toSet()
        /**
         * A cap of 0 keeps nothing, and a negative cap makes take() throw.
         */
        val keptIndices = groupIds.indices.filter { groupIds[it] in keptGroups }
        /**
         * For example, ids [0,1,0,2] with a cap of 2 keep indices [0,1,2] and drop 1.
         */
        return Capped(keptIndices, groupIds.size - keptIndices.size)
    }
}
