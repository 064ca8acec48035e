package cytenex.core

/** Resultado da análise de uma janela: scores das classes + vetor de embedding. */
class FrameResult(
    val scores: FloatArray,
    val embedding: FloatArray,
    val rmsDb: Float,
)
