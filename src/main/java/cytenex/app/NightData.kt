package cytenex.app

import cytenex.app.db.GapEntity
import cytenex.app.db.NightEntity
import cytenex.app.db.WindowStatEntity

/** Dados agregados de uma noite. */
internal data class NightData(
    val night: NightEntity,
    val stats: List<WindowStatEntity>,
    val gaps: List<GapEntity>,
    val clipCount: Int,
    val clipBytes: Long,
    val pinnedCount: Int,
)
