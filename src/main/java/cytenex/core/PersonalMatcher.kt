package cytenex.core

import kotlin.math.sqrt

/** Casamento por similaridade de cosseno contra o embedding de cada etiqueta do usuário. */
class PersonalMatcher(
    private val labels: List<UserLabel>,
    private val thresholds: Thresholds,
) {
    /** Etiqueta pessoal com melhor similaridade ≥ limiar, ou null. */
    fun match(embedding: FloatArray): UserLabel? {
        var best: UserLabel? = null
        // Starting at the threshold means a label wins only at or above it. On ties, the later
        // label replaces the earlier one.
        var bestScore = thresholds.personalMatch
        for (l in labels) {
            val s = cosine(embedding, l.embedding)
            if (s >= bestScore) { bestScore = s; best = l }
        }
        return best
    }

    companion object {
        fun cosine(a: FloatArray, b: FloatArray): Float {
            var dot = 0f; var na = 0f; var nb = 0f
            // Iterates over a's length: a shorter b throws, and a longer b has its tail ignored.
            for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
            // A zero vector scores 0 instead of NaN.
            if (na == 0f || nb == 0f) return 0f
            return dot / (sqrt(na) * sqrt(nb))
        }
    }
}
