package br.com.pritetec.inbox.ui.main

import br.com.pritetec.inbox.ui.admin.AdminTarget

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Estado REATIVO das abas de ferramentas: uma aba por `ToolKind`, a aba ativa
 * e o conjunto de abas com alteração pendente. Testável sem serviços.
 *
 * Para bloquear o fechamento NÃO-forçado de uma aba registra-se um guard
 * (ver [guardClose]); `force = true` ignora o guard.
 */
class ToolTabs(
    private val onChange: (List<ToolKind>) -> Unit = {},
) {
    private val _tabs = MutableStateFlow<List<ToolTab>>(emptyList())
    val tabs: StateFlow<List<ToolTab>> = _tabs.asStateFlow()
    private val _active = MutableStateFlow<ToolKind?>(null)
    val active: StateFlow<ToolKind?> = _active.asStateFlow()

    // Registro por aba de um guard que decide, no fechamento NÃO-forçado, se o
    // fechamento deve ser BLOQUEADO (true). Sem guard a aba fecha livremente.
    // close(force=true) ignora (não consulta nem remove).
    private val guards = mutableMapOf<ToolKind, () -> Boolean>()

    // Conjunto de kinds com alteração pendente.
    private val _dirty = MutableStateFlow<Set<ToolKind>>(emptySet())
    val dirty: StateFlow<Set<ToolKind>> = _dirty.asStateFlow()

    /** Abre a aba da ferramenta (ou atualiza seu alvo se já aberta) e a ativa.
     *  Com [activate] = false, a aba não entra em foco.
     *  Numa aba já existente o alvo é sempre atualizado e a revisão incrementada. */
    fun open(kind: ToolKind, admin: AdminTarget = AdminTarget(), activate: Boolean = true) {
        // Read before the update so onChange fires only for a tab added by this call.
        val existed = _tabs.value.any { it.kind == kind }
        _tabs.update { tabs ->
            if (!existed) tabs + ToolTab(kind, admin)
            else tabs.map {
                // The revision bump makes the copy unequal even when the target is the same, so
                // the StateFlow still emits.
                if (it.kind == kind) it.copy(admin = admin, revision = it.revision + 1) else it
            }
        }
        if (activate) _active.value = kind
        // Só avisa onChange quando a lista MUDOU de fato (nova aba); reabrir uma
        // aba já existente só atualiza o alvo em memória.
        if (!existed) onChange(_tabs.value.map { it.kind })
    }

    fun select(kind: ToolKind?) {
        // Ativa só o que JÁ está aberto; qualquer outro valor colapsa o foco para
        // "nenhuma aba ativa". Evita deixar _active apontando para um kind
        // que não tem aba correspondente (estado inválido sutil).
        _active.value = kind?.takeIf { k -> _tabs.value.any { it.kind == k } }
    }

    /** Registra (ou remove, com null) o guard de fechamento da aba sob `kind`. */
    fun guardClose(kind: ToolKind, guard: (() -> Boolean)?) {
        // A kind has at most one guard; a new one replaces it, and close never removes it.
        if (guard == null) guards.remove(kind) else guards[kind] = guard
    }

    /** Marca/limpa a alteração pendente da aba. */
    fun setDirty(kind: ToolKind, dirty: Boolean) {
        _dirty.update { if (dirty) it + kind else it - kind }
    }

    /**
     * Fecha a aba da ferramenta. Sem `force`, consulta o guard registrado (se houver)
     * e, se ele devolver true, BLOQUEIA o fechamento (não-op). Com `force = true`
     * ignora completamente o guard (e nem o consulta). Sempre ajusta o foco se a aba
     * fechada era a ativa.
     */
    fun close(kind: ToolKind, force: Boolean = false) {
        // Closing a tab that is not open does nothing and skips onChange.
        if (_tabs.value.none { it.kind == kind }) return
        if (!force) {
            val blocks = guards[kind]?.invoke() ?: false
            if (blocks) return
        }
        _tabs.update { tabs -> tabs.filterNot { it.kind == kind } }
        // A closed tab drops its pending mark, so reopening it starts clean even after a forced
        // close.
        setDirty(kind, false)
        // Focus is cleared, not moved to another open tab.
        if (_active.value == kind) _active.value = null
        onChange(_tabs.value.map { it.kind })
    }
    fun closeActive(): Boolean {
        val kind = _active.value ?: return false
        // Uses the non-forced close, so a guard can block it; true only means some tab was active,
        // not that it closed.
        close(kind)
        return true
    }
}
