package cytenex.app.ui

import cytenex.app.db.PinnedEntity

/** Detalhe de um pin: pin, instante, tipo, descrição, clipe opcional e envelope. */
internal data class PinDetail(
    val pin: PinnedEntity,
    val ts: Long,
    val tipo: String,
    val descricao: String,
    val clipPath: String?,
    val envelope: FloatArray,
)
