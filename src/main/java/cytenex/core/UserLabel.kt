package cytenex.core

/**
 * A locally stored user label: an embedding, the type it belongs to (nullable), and the label action.
 */
class UserLabel(
    val embedding: FloatArray,
    val typeId: String?,
    val action: LabelAction,
)
