package cytenex.core

/**
 * Desenho final do detector de apneia. Uma PAUSA é qualquer janela prolongada sem qualquer som de
 * respiração; ela só vira apneia se o contexto imediatamente anterior foi de respiração normal
 * (filtra silêncio de TV/papo: ali não há respiração antes). A pausa termina pelo som de carga de
 * oxigênio (engasgo) ou quando a respiração volta normal.
 */
class ApneaDetector(
    private val breathClassIndices: Set<Int>,
    private val gaspClassIndices: Set<Int>,
    private val thresholds: Thresholds,
) {
    /**
     * History holds apneaContextMinutes*60 frames. For example, 2 minutes gives 120 frames, and at
     * least 12 of them must be breath frames before a pause can start.
     */
    private val historySize = thresholds.apneaContextMinutes * 60
    private val minContextBreaths = thresholds.apneaContextMinutes * 6  /* 6 respiros por minuto de contexto */
    private val breathHistory = ArrayDeque<Boolean>()

    private var inPause = false
    private var framesInPause = 0
    private var breathRun = 0
    private val resumeRun = 3

    /** Chame um a um a CADA janela, na ordem. Devolve um evento quando uma pausa para de contar. */
    fun onFrame(frame: FrameResult, noiseFloorDb: Float): ApneaEvent? {
        // Every breath and gasp class index must be inside frame.scores, or indexing throws. A
        // class present in both sets can make breath and gasp true together.
        val breath = breathClassIndices.any { frame.scores[it] >= thresholds.monitor }
        val gasp = gaspClassIndices.any { frame.scores[it] >= thresholds.monitor }
        val quiet = frame.rmsDb < noiseFloorDb + thresholds.realSoundDbAboveFloor

        breathHistory.addLast(breath)
        while (breathHistory.size > historySize) breathHistory.removeFirst()

        if (!inPause) {
            if (!breath && quiet) {
                /* Entra em pausa só sobre contexto de respiração normal real. */
                val breathsInContext = breathHistory.count { it }
                if (breathsInContext >= minContextBreaths) {
                    // The frame that opens the pause counts as its first frame.
                    inPause = true; framesInPause = 1; breathRun = 0
                }
            }
            return null
        }

        framesInPause += 1
        return when {
            /* a duração conta até a janela anterior ao engasgo */
            gasp -> finish(durationFrames = framesInPause - 1 - breathRun, endedWithGasp = true)
            breath -> {
                breathRun += 1
                // Needs 3 consecutive breath frames, and those frames are not counted. After 12
                // quiet frames, framesInPause is 15, giving 15 - 3 = 12.
                if (breathRun >= resumeRun) finish(framesInPause - breathRun, endedWithGasp = false)
                else null
            }
            quiet -> { breathRun = 0; null }       /* silêncio dentro da pausa: zera a volta da respiração */
            else -> { reset(); null }               /* ruído/fala: a pausa não era uma quietude limpa */
        }
    }

    private fun finish(durationFrames: Int, endedWithGasp: Boolean): ApneaEvent? {
        val totalFrames = framesInPause
        reset()
        // State is already reset, so a pause that is too short leaves no trace.
        if (durationFrames < thresholds.apneaMinPauseSec) return null
        /* Confiança cresce com a duração da pausa e se o fim é a carga de oxigênio típica (engasgo). */
        val confidence = (if (endedWithGasp) 0.8f else 0.5f) + (if (durationFrames > 15) 0.2f else 0f)
        return ApneaEvent(durationFrames, totalFrames, endedWithGasp, confidence.coerceAtMost(1f))
    }

    private fun reset() { inPause = false; framesInPause = 0; breathRun = 0 }
}
