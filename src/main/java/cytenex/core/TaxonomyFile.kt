/*
 * Serializable root object that holds every SoundType entry in one list named types.
 */
package cytenex.core

import kotlinx.serialization.Serializable

@Serializable
data class TaxonomyFile(val types: List<SoundType>)
