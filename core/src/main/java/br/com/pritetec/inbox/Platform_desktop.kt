package br.com.pritetec.inbox

/**
 * Sistema em execução tipado. Reconhece Windows, Linux e macOS; qualquer outro
 * sistema gera erro.
 */
fun currentPlatform(): Platform {
    // A missing os.name becomes "", which matches no branch and ends in the unsupported-system
    // error. Lowercasing makes "Windows 10" or "Mac OS X" match.
    val os = (System.getProperty("os.name") ?: "").lowercase()
    return when {
        os.startsWith("windows") -> Platform.Windows
        os.contains("linux") -> Platform.Linux
        os.startsWith("mac") -> Platform.MacOS
        else -> error("Sistema não suportado na v1: $os")
    }
}

/** Chave de distribuição do instalador deste host. */
fun installerKey(): String = installerKeyFor(currentPlatform(), System.getProperty("os.arch") ?: "")

/**
 * Chave do instalador para [platform] e [arch]: macOS Intel (x86_64/amd64) vira
 * "macos-intel"; os demais casos usam o [Platform.apiValue].
 */
fun installerKeyFor(platform: Platform, arch: String): String {
    // The arch check ignores case, so "AMD64" also counts; any other arch, including "", falls
    // through to "macos".
    if (platform == Platform.MacOS && arch.lowercase() in setOf("x86_64", "amd64")) {
        return "macos-intel"
    }
    return platform.apiValue
}
