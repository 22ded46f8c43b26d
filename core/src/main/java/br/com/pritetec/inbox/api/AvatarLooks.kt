@file:JvmName("AvatarLookKt")

package br.com.pritetec.inbox.api

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Look projections, so a surface picks its owner and gets the look.
 */
fun ProjectAppearance.look() = AvatarLook(
    owner = AvatarOwner.Project(id),
    seed = slug,
    name = name,
    icon = icon,
    color = color,
    // A missing source falls back to the site image if there is one, else the letter.
    source = IconSource.fromApi(iconSource)
        ?: if (iconImageHash != null) IconSource.Site else IconSource.Initial,
    imageHash = iconImageHash,
)

/**
 * A null or blank displayName falls back to the email, and unlike look(), source stays null when
 * fromApi gives null.
 */
fun AccountAppearance.ownLook() = AvatarLook(
    owner = AvatarOwner.Account(id),
    seed = email,
    name = displayName?.takeIf { it.isNotBlank() } ?: email,
    icon = icon,
    color = color,
    source = IconSource.fromApi(iconSource),
    imageHash = iconImageHash,
)

/** Precedence: an explicit own source wins unless it is the letter and there is a
 *  project, then the project, then the own look. */
fun AccountAppearance.effectiveLook(project: ProjectAppearance?): AvatarLook {
    val own = IconSource.fromApi(iconSource)

    // A null own source never wins here, and Initial wins only when project is null.
    if (own != null && (project == null || own != IconSource.Initial)) return ownLook()
    // Reached when own is null, or own is Initial with a project; with no project, ownLook is
    // used.
    return project?.look() ?: ownLook()
}

/**
 * The look of the project with [projectId] among these, or null.
 */
fun List<ProjectAppearance>.lookFor(projectId: Long?): AvatarLook? = projectId?.let { id -> firstOrNull { it.id == id }?.look() }

/** The account's effective look against the projects in this list. */
fun List<ProjectAppearance>.lookFor(account: AccountAppearance): AvatarLook =
    account.effectiveLook(account.projectId?.let { id -> firstOrNull { it.id == id } })

/** Writes the icon fields of a [LookPatch]; null values are written as JSON null. */
fun JsonObjectBuilder.putLook(look: LookPatch) {
    put("icon", JsonPrimitive(look.icon))
    put("color", JsonPrimitive(look.color))
    put("icon_source", JsonPrimitive(look.source?.api))
}
