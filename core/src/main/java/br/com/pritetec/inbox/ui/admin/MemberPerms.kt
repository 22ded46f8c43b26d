package br.com.pritetec.inbox.ui.admin

import br.com.pritetec.inbox.data.Perm

/**
 * Permissions of a member, in the shape the editor works on: a preset as the basis,
 * or a custom subset.
 */
data class MemberPerms(val role: String, val perms: List<String>, val custom: Boolean) {
    /** Human label for the current reading (preset or "Personalizado"). */
    val label: String get() = if (custom) CUSTOM_LABEL else Perm.PRESET_LABELS[role] ?: role

    /**
     * If [on], [perm] joins [perms] (and the ones it implies); if not, it is removed via [Perm.without].
     * A result that matches a ready-made preset collapses to that preset.
     */
    fun toggle(perm: String, on: Boolean): MemberPerms {
        val next = if (on) Perm.withImplied(perms + perm) else Perm.without(perms, perm)
        val preset = Perm.presetOf(next)
        // A match replaces role and custom with the matched preset, so toggling back to a preset's
        // exact set leaves custom false.
        return if (preset != null) Companion.preset(preset) else copy(perms = next, custom = true)
    }

    companion object {
        /** Rótulo das permissões que não seguem nenhum modelo pronto. */
        const val CUSTOM_LABEL = "Personalizado"

        fun preset(role: String) = MemberPerms(role, Perm.PRESETS[role] ?: emptyList(), custom = false)

        /**
         * Null perms falls back to the role's preset and ignores the custom argument.
         */
        fun of(role: String, perms: List<String>?, custom: Boolean): MemberPerms =
            if (perms == null) preset(role) else MemberPerms(role, perms, custom)
    }
}
