package cytenex.app.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import cytenex.app.audio.AudioCapture
import cytenex.app.audio.YamnetClassifier
import cytenex.core.ApneaDetector
import cytenex.core.ApneaEvent
import cytenex.core.FrameResult
import cytenex.core.NoiseFloor
import cytenex.core.PcmRingBuffer
import cytenex.core.PersonalMatcher
import cytenex.core.SoundTaxonomy
import cytenex.core.Thresholds
import cytenex.core.TypeState
import cytenex.core.UserLabel
import cytenex.core.WindowAction
import cytenex.core.WindowAggregator
import cytenex.core.WindowDecision

/**
 * Motor de la sesión continua.
 *
 * Por cada chunk PCM16 mono 16 kHz: lo escribe en un ring de 90 s, mide el nivel calibrado,
 * clasifica el frame con YAMNet y lo suma al agregador; cada [FRAMES_PER_WINDOW] frames cierra
 * la ventana y entrega la decisión junto con el audio de la ventana.
 *
 * El motor es agnóstico a la fuente (flow de chunks) y sin estado de Android.
 * Los callbacks onFrame/onWindowClosed se disparan en orden de frames.
 */
class SessionEngine(
    private val classifier: YamnetClassifier,
    private val taxonomy: SoundTaxonomy,               // taxonomía activa
    private val thresholds: Thresholds,
    typeStates: Map<String, TypeState>,
    labels: List<UserLabel>,
    /** Nombres de clase de YAMNet alineados con los índices de `classifier.classify(...).scores`. */
    private val classNames: List<String>,
    private val onFrame: suspend (FrameResult) -> Unit = {},
    private val onWindowClosed: suspend (WindowDecision, ShortArray) -> Unit = { _, _ -> },
    // Detector de apnea sobre los frames. null = desactivado.
    private val apneaDetector: ApneaDetector? = null,
    private val onApnea: suspend (ApneaEvent) -> Unit = {},
) {
    val ring = PcmRingBuffer.forSeconds(90, AudioCapture.SAMPLE_RATE)            // 90 s a 16 kHz
    private val aggregator = WindowAggregator(
        taxonomy, thresholds, typeStates, matcher = PersonalMatcher(labels, thresholds),
    )
    private val noiseFloor = NoiseFloor(windowSize = 300)

    private val _live = MutableStateFlow(LiveState())
    val live: StateFlow<LiveState> = _live

    /** Consume [chunks] hasta que el flow se completa. */
    suspend fun consume(chunks: Flow<ShortArray>) {
        _live.value = _live.value.copy(running = true)
        try {
            chunks.collect { samples ->
                ring.write(samples)
                val rawDb = NoiseFloor.rmsDbfs(samples)
                // The offset is applied before the noise floor and the classifier, so both work in
                // calibrated dB.
                val corrected = rawDb + thresholds.dbCalibrationOffset            // calibración por dispositivo
                noiseFloor.add(corrected)
                val frame = classifier.classify(samples, corrected)
                onFrame(frame)
                // Detector de apnea sobre el frame (si está desactivado no corre nada).
                apneaDetector?.onFrame(frame, noiseFloor.floorDb())?.let { onApnea(it) }
                aggregator.add(frame)
                val state = _live.value.copy(
                    rmsDb = corrected,
                    floorDb = noiseFloor.floorDb(),
                    top = frame.scores.withIndex()
                        .sortedByDescending { it.value }
                        .take(5)
                        .map { (i, score) -> (classNames.getOrElse(i) { "#$i" } to score) },
                    windowFrames = aggregator.frameCount,
                )
                // Until the window is full, only the live state is published and the chunk ends
                // here.
                if (aggregator.frameCount < FRAMES_PER_WINDOW) {
                    _live.value = state
                    return@collect
                }

                val decision = aggregator.close(noiseFloor.floorDb())
                // Runs only after the 31st frame has been written to the ring, so the window's
                // audio is already in it.
                val windowSamples = ring.read(WINDOW_SAMPLES, WINDOW_SAMPLES)
                onWindowClosed(decision, windowSamples)
                // After a window closes the live counter reads 0, and exactly one of the three
                // totals goes up by one, matching the decision's action.
                _live.value = state.copy(
                    windowFrames = 0,
                    lastAction = decision.action,
                    lastTopType = decision.topTypeId,
                    windowsSaved = state.windowsSaved +
                        if (decision.action == WindowAction.SAVE) 1 else 0,
                    windowsTriaged = state.windowsTriaged +
                        if (decision.action == WindowAction.TRIAGE) 1 else 0,
                    windowsDiscarded = state.windowsDiscarded +
                        if (decision.action == WindowAction.DISCARD) 1 else 0,
                )
            }
        } finally {
            // Clears the recording flag even when collection throws or is cancelled.
            _live.value = _live.value.copy(running = false)
        }
    }

    companion object {
        // Ventana de decisión: 31 frames de YAMNet de 15 600 muestras cada uno.
        const val FRAMES_PER_WINDOW = 31
        /**
         * Each window is 31 × 15,600 = 483,600 samples, about 30.2 s at 16 kHz, so it fits inside
         * the 90 s ring.
         */
        const val WINDOW_SAMPLES = FRAMES_PER_WINDOW * AudioCapture.CHUNK
    }
}
