package br.com.pritetec.inbox.ui.admin

import androidx.compose.runtime.Composable
import br.com.pritetec.inbox.ui.components.ErrorText

/**
 * Conta pessoal (sem projeto) é permitida ao superadmin e a quem não teve essa
 * permissão negada.
 */
internal fun canAddPersonal(vm: AdminViewModel): Boolean =
    vm.isSuperadmin || vm.app.session.user?.canAddPersonalAccounts != false

/** Dono válido para uma adição: tem projeto escolhido ou é pessoal e o cargo permite. */
internal fun canUseOwner(vm: AdminViewModel, projectId: Long?): Boolean =
    projectId != null || canAddPersonal(vm)

/** Libera o "adicionar": e-mail preenchido + dono válido para este cargo. */
internal fun canSubmit(vm: AdminViewModel, email: String, projectId: Long?): Boolean =
    email.isNotBlank() && canUseOwner(vm, projectId)

/**
 * Shown only when no project is picked and personal accounts are not allowed. A missing user or
 * unset flag still counts as allowed, because canAddPersonal tests != false.
 */
@Composable
internal fun PersonalWarning(vm: AdminViewModel, projectId: Long?) {
    if (!canUseOwner(vm, projectId)) {
        ErrorText(
            "Você não tem permissão para adicionar contas pessoais: escolha um projeto " +
                "ou peça ao superadmin.",
        )
    }
}
