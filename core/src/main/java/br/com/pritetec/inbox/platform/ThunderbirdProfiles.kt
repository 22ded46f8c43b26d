/*
 * Parses profiles.ini text in two passes: sections() groups key/value pairs by section header,
 * then parse() takes a default path from the Install sections and turns each Profile section that
 * has a Path into a ThunderbirdProfile. Relative paths are joined onto baseDir using the given
 * separator.
 */
package br.com.pritetec.inbox.platform

/**
 * Lista os perfis do Thunderbird a partir de `profiles.ini`.
 *
 * Se houver seção `[InstallXXXX]` com `Default=Profiles/xxx`, esse PATH define o perfil
 * padrão (match por path).
 * Fallback (sem Install): marca `Default=1` da seção `[Profile]`.
 */
object ThunderbirdProfiles {

    fun parse(ini: String, baseDir: String, separator: Char = '/'): List<ThunderbirdProfile> {
        val sections = sections(ini)
        // The first Install section (in file order) that carries a Default key wins; later ones
        // are ignored.
        val installDefault = sections.filterKeys { it.startsWith("Install") }.values
            .mapNotNull { it["Default"] }
            .firstOrNull()

        // The sort is stable, so default profiles come first and the rest keep file order.
        return sections.filterKeys { it.startsWith("Profile") }.values.mapNotNull { s ->
            val rel = s["Path"] ?: return@mapNotNull null
            // A missing IsRelative counts as relative; only the exact value "0" makes the path
            // absolute.
            val relative = s["IsRelative"] != "0"
            val full = if (relative) {
                // Trailing slashes are trimmed to avoid a doubled separator, e.g. baseDir
                // "/home/u/.thunderbird/" with Path "Profiles/ab.default" gives
                // "/home/u/.thunderbird/Profiles/ab.default".
                baseDir.trimEnd('/', '\\') + separator +
                    rel.replace('/', separator).replace('\\', separator)
            } else {
                rel
            }
            // Compares against the raw Path value, before separators are rewritten.
            val isDefault = if (installDefault != null) rel == installDefault else s["Default"] == "1"
            // Without Name, the text after the last '/' of Path is used.
            ThunderbirdProfile(name = s["Name"] ?: rel.substringAfterLast('/'), path = full, isDefault = isDefault)
        }.sortedByDescending { it.isDefault }
    }

    private fun sections(ini: String): Map<String, MutableMap<String, String>> {
        val result = LinkedHashMap<String, MutableMap<String, String>>()
        var current: MutableMap<String, String>? = null
        for (raw in ini.lineSequence()) {
            val line = raw.trim()
            // Blank lines and lines starting with ';' or '#' are skipped.
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                // A repeated header replaces the earlier section's map, so its keys are lost.
                current = LinkedHashMap<String, String>().also { result[line.substring(1, line.length - 1)] = it }
                continue
            }
            val eq = line.indexOf('=')
            // Requires a non-empty key and an open section; lines before any header are dropped,
            // and a repeated key keeps its last value.
            if (eq > 0 && current != null) {
                current[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
            }
        }
        return result
    }
}
