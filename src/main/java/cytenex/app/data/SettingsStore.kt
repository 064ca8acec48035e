/*
 * Reads and writes app settings in one private SharedPreferences file. It holds a state per type
 * of a sound taxonomy, the id of the open night and two boolean flags. Each getter falls back to a
 * fixed default when its key is absent, and each setter writes through the core-ktx edit block,
 * which applies asynchronously.
 */
package cytenex.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import cytenex.core.SoundTaxonomy
import cytenex.core.TypeState

/** Camada de persistência chave-valor (SharedPreferences). */
class SettingsStore(context: Context) {
    /**
     * A private file named "cytenex" holds every setting; the per-type states live under keys
     * "state_<type id>".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("cytenex", Context.MODE_PRIVATE)

    fun typeStates(taxonomy: SoundTaxonomy): Map<String, TypeState> =
        taxonomy.types.associate { t ->
            val stored = prefs.getString("state_${t.id}", null)
            // A type with no stored string gets its taxonomy defaultState. A stored string must be
            // the exact name of a TypeState constant for valueOf to read it.
            t.id to (stored?.let { TypeState.valueOf(it) } ?: t.defaultState)
        }

    /**
     * Stores the enum name, which typeStates reads back with valueOf.
     */
    fun setTypeState(typeId: String, state: TypeState) =
        prefs.edit { putString("state_$typeId", state.name) }

    /**
     * Reads -1 when no night id has been stored.
     */
    var openNightId: Long
        get() = prefs.getLong("openNightId", -1)
        set(v) = prefs.edit { putLong("openNightId", v) }

    var debugRecordAll: Boolean
        get() = prefs.getBoolean("debugRecordAll", false)
        set(v) = prefs.edit { putBoolean("debugRecordAll", v) }

    /** Permitir rodar sem carregador. */
    var allowUnplugged: Boolean
        get() = prefs.getBoolean("allowUnplugged", false)
        set(v) = prefs.edit { putBoolean("allowUnplugged", v) }
}
