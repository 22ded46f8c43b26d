package br.com.pritetec.inbox.api

/**
 * The resolved avatar of one [AvatarOwner]. The image is kept as the hash only;
 * nothing constructs a URL from it here.
 */
data class AvatarLook(
    val owner: AvatarOwner,
    val seed: String,
    val name: String,
    val icon: String? = null,
    val color: String? = null,
    val source: IconSource? = IconSource.Initial,
    val imageHash: String? = null,
)
