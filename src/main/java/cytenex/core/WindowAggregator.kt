package cytenex.core

/**
 * Aggrega os [FrameResult] de uma janela acústica e fecha decidindo a ação.
 *
 * Seleção do tipo top: **por evidência de frame**, não por média mascarada. Cada frame
 * contribui seu score por tipo; a evidência do tipo é o máximo desses scores nos frames
 * da janela. Escolhe-se o tipo monitorado com maior evidência.
 */
class WindowAggregator(
    private val taxonomy: SoundTaxonomy,
    private val thresholds: Thresholds,
    /** Estado de cada tipo, por id. */
    private val typeStates: Map<String, TypeState>,
    private val matcher: PersonalMatcher,
) {
    private val frames = mutableListOf<FrameResult>()

    val frameCount: Int get() = frames.size

    fun add(frame: FrameResult) {
        frames.add(frame)
    }

    /** Fecha a janela com o piso de ruído atual e devolve a decisão. Zera o estado. */
    fun close(noiseFloorDb: Float): WindowDecision {
        val peakDb = frames.maxOfOrNull { it.rmsDb } ?: -120f
        val meanDb = frames.map { it.rmsDb }.let { if (it.isEmpty()) -120f else it.average().toFloat() }
        val meanEmb = meanEmbedding()
        // A window counts as real sound when its peak clears the noise floor by the margin; with a
        // floor of -60 dB and a margin of 10, a peak of -50 dB qualifies.
        val isRealSound = peakDb >= noiseFloorDb + thresholds.realSoundDbAboveFloor

        // Evidência por tipo: maior score do tipo em qualquer frame da janela (só entram scores > 0).
        val evidence = HashMap<String, Float>()
        for (f in frames) {
            for (type in taxonomy.types) {
                val s = taxonomy.scoreOf(type, f.scores)
                // Only positive scores are recorded, so a type that never scores above 0 has no
                // evidence and can't be chosen.
                if (s > (evidence[type.id] ?: 0f)) evidence[type.id] = s
            }
        }

        /** Melhor evidência entre os tipos de um dado estado (monitor/descartado) na janela. */
        fun best(state: TypeState): Pair<String, Float>? =
            evidence.filter { typeStates[it.key] == state }
                .maxByOrNull { it.value }
                ?.let { it.key to it.value }

        val monitorEvidence = best(TypeState.MONITOR)
        val discardEvidence = best(TypeState.DISCARD)

        val verdict = decide(isRealSound, monitorEvidence, discardEvidence, meanEmb)

        val topId = verdict.typeId
        val activeSeconds = if (topId != null) {
            val type = taxonomy.type(topId)
            // This counts frames where the chosen type alone reaches the monitor threshold, so a
            // personal MARK can give 0.
            frames.count { f -> taxonomy.scoreOf(type, f.scores) >= thresholds.monitor }
        } else 0

        val decision = WindowDecision(
            action = verdict.action,
            topTypeId = verdict.typeId,
            confidence = verdict.confidence,
            peakDb = peakDb,
            meanDb = meanDb,
            activeSeconds = activeSeconds,
            meanEmbedding = meanEmb,
            source = verdict.source,
        )
        frames.clear()
        return decision
    }

    private data class Verdict(val typeId: String?, val action: WindowAction, val confidence: Float, val source: DecisionSource)

    private fun decide(
        isRealSound: Boolean,
        monitorEvidence: Pair<String, Float>?,
        discardEvidence: Pair<String, Float>?,
        meanEmb: FloatArray,
    ): Verdict {
        // 1) Label pessoal do usuário, se o embedding médio casar com algum.
        if (isRealSound) {
            // A personal match overrides the evidence rules, but only for real sound, and always
            // reports confidence 1.
            matcher.match(meanEmb)?.let { label ->
                return when (label.action) {
                    LabelAction.DISCARD_ALWAYS ->
                        Verdict(null, WindowAction.DISCARD, 1f, DecisionSource.PERSONAL)
                    LabelAction.MARK ->
                        Verdict(label.typeId, WindowAction.SAVE, 1f, DecisionSource.PERSONAL)
                }
            }
        }

        val mEv = monitorEvidence?.second ?: 0f
        val dEv = discardEvidence?.second ?: 0f

        // 2) Regra geral por evidência: monitorado acima do limiar é salvo; som real sem
        //    evidência suficiente vai à triagem; o resto é descartado.
        return when {
            // On a tie with discard evidence, the window is saved.
            mEv >= thresholds.monitor && mEv >= dEv ->
                Verdict(monitorEvidence!!.first, WindowAction.SAVE, mEv, DecisionSource.AUTO)
            // Triage needs real sound with both evidences below their thresholds; anything else,
            // including silence, is discarded with the discard evidence as confidence.
            isRealSound && mEv < thresholds.monitor && dEv < thresholds.discard ->
                Verdict(null, WindowAction.TRIAGE, 0f, DecisionSource.AUTO)
            else ->
                Verdict(null, WindowAction.DISCARD, dEv, DecisionSource.AUTO)
        }
    }

    private fun meanEmbedding(): FloatArray {
        val out = FloatArray(1024)
        if (frames.isEmpty()) return out
        for (f in frames) {
            // Every frame embedding needs at least 1024 entries.
            for (i in out.indices) out[i] += f.embedding[i]
        }
        val n = frames.size.toFloat()
        // For example, two frames holding 0.2 and 0.6 at one index average to 0.4.
        for (i in out.indices) out[i] /= n
        return out
    }
}
