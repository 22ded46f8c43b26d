/*
 * Reads and writes each account's folder display mode and one shared set of extra folder ids, all
 * kept in PrefsRepository. An account's mode key holds "minimal", "full" or empty, and any other
 * value falls back to the general "minimal_folders" flag. The extra ids are stored as a sorted
 * JSON array of numbers.
 */
package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.data.PrefsRepository
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

object FolderModes {
    private const val MINIMAL = "minimal"
    private const val FULL = "full"
    private const val EXTRA = "minimal_extra_folders"

    fun isMinimal(prefs: PrefsRepository, accountId: Long): Boolean {
        val key = PrefsRepository.folderModeKey(accountId)
        return when (prefs.string(key, "")) {
            MINIMAL -> true
            FULL -> false
            else -> prefs.bool("minimal_folders", false)
        }
    }

    fun set(prefs: PrefsRepository, accountId: Long, minimal: Boolean) {
        val general = prefs.bool("minimal_folders", false)
        // An empty value makes the account follow the general setting.
        prefs.setString(
            PrefsRepository.folderModeKey(accountId),
            when {
                // Storing empty when the choice equals the general flag keeps the account
                // following later changes to that flag, for example general true and minimal true
                // store empty.
                minimal == general -> ""
                minimal -> MINIMAL
                else -> FULL
            },
        )
    }

    /**
     * A missing or non-array value yields an empty set, and non-numeric entries are dropped.
     */
    fun extraFolders(prefs: PrefsRepository): Set<Long> =
        (prefs.prefs.value[EXTRA] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.longOrNull }
            ?.toSet() ?: emptySet()

    fun setExtra(prefs: PrefsRepository, folderId: Long, shown: Boolean) {
        val next = if (shown) extraFolders(prefs) + folderId
        else extraFolders(prefs) - folderId
        prefs.update(mapOf(EXTRA to JsonArray(next.sorted().map { JsonPrimitive(it) })))
    }
}
