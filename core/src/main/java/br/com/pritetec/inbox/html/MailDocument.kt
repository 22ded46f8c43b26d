package br.com.pritetec.inbox.html

/** Mail body HTML with its remote image count and display flags. */
data class MailDocument(
    val html: String,
    val remoteImages: Int,
    val imagesAllowed: Boolean,
    val plainText: Boolean,
)
