package cytenex.core

import kotlinx.serialization.json.Json

/** Taxonomia própria de tipos de som, mapeada a partir das classes AudioSet do classificador. */
class SoundTaxonomy(val types: List<SoundType>) {
    /**
     * With duplicate ids, the last type wins.
     */
    private val byId = types.associateBy { it.id }
    /** índice AudioSet → tipo (último que o contiver) */
    private val classToType = buildMap {
        // A class index shared by several types maps only to the last one.
        for (t in types) for (idx in t.classIndices) put(idx, t)
    }

    /**
     * An unknown id throws IllegalStateException instead of returning null.
     */
    fun type(id: String): SoundType = byId[id] ?: error("tipo desconhecido: $id")
    fun typeOfClass(classIndex: Int): SoundType? = classToType[classIndex]

    /** Confiança de um tipo numa janela = maior score entre as classes que o definem (0 se nenhum positivo). */
    fun scoreOf(type: SoundType, scores: FloatArray): Float {
        // Starting at 0 means negative scores, or no class indices, report 0.
        var best = 0f
        for (idx in type.classIndices) {
            // An index outside scores throws.
            val s = scores[idx]
            if (s > best) best = s
        }
        return best
    }

    companion object {
        /** Carrega a taxonomia empacotada no classpath. */
        fun load(): SoundTaxonomy {
            // The leading slash resolves from the classpath root, not this package.
            val text = SoundTaxonomy::class.java.getResourceAsStream("/taxonomy.json")
                ?.bufferedReader()?.use { it.readText() }
                ?: error("taxonomy.json não encontrado no classpath — rode :tools:run")
            return fromJson(text)
        }

        fun fromJson(text: String): SoundTaxonomy =
            SoundTaxonomy(Json.decodeFromString(TaxonomyFile.serializer(), text).types)
    }
}
