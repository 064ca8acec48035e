/*
 * Serializable sound type pairing an id and label with a default state and class indices;
 * fineGrained is false when omitted.
 */
package cytenex.core

import kotlinx.serialization.Serializable

@Serializable
data class SoundType(
    val id: String,
    val label: String,
    val defaultState: TypeState,
    val classIndices: List<Int>,
    val fineGrained: Boolean = false,
)
