package br.com.pritetec.inbox.update

/** Como o app entrega atualizações. */
enum class UpdateMode {
    /**
     * Declaration order fixes each entry's ordinal, so reordering changes ordinal-based
     * comparisons.
     */
    Install,
    Store,
    Link,
}
