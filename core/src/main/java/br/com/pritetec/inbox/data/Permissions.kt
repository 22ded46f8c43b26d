@file:JvmName("PermKt")

package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.Project
import br.com.pritetec.inbox.app.AppController

/** Conjunto efetivo de um projeto: o explícito, ou o fallback pelo papel. */
fun Project.permissionSet(): Set<String> = permissions?.toSet() ?: Perm.legacy(role)

/** Pode fazer [perm] neste projeto? */
fun Project.can(perm: String): Boolean = perm in permissionSet()

/** O mesmo por id de projeto; superadmin ou sem projeto sempre pode. */
fun AppController.can(projectId: Long?, perm: String): Boolean {
    // Superadmin and a null projectId pass before any project lookup.
    if (session.user?.isSuperadmin == true || projectId == null) return true
    // A project id not in the loaded list is denied.
    val p = inbox.projects.value.firstOrNull { it.id == projectId } ?: return false
    return p.can(perm)
}
