package cytenex.core

/**
 * Saída do [WindowAggregator] ao fechar uma janela.
 *
 * [action] diz o que fazer com o áudio; [topTypeId] é o tipo sonoro dominante;
 * [source] indica de onde veio a decisão.
 */
class WindowDecision(
    val action: WindowAction,
    val topTypeId: String?,
    val confidence: Float,
    val peakDb: Float,
    val meanDb: Float,
    val activeSeconds: Int,
    val meanEmbedding: FloatArray,
    val source: DecisionSource,
)
