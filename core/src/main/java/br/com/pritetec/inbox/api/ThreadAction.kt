package br.com.pritetec.inbox.api

/** A bulk thread action, named to match the backend's `action` values. */
enum class ThreadAction(val wire: String) {
    /**
     * The wire string, not the constant name, goes out as the action value.
     */
    Read("read"),
    Unread("unread"),
    Archive("archive"),
    Category("category"),
    Spam("spam"),
    NotSpam("not_spam"),
    Trash("trash"),
    Restore("restore"),
    Delete("delete"),
    Move("move"),
    LabelAdd("label_add"),
    LabelRemove("label_remove"),
}
