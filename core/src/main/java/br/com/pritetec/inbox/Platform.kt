package br.com.pritetec.inbox

/** Plataformas reconhecidas, com o valor usado na API. */
enum class Platform(val apiValue: String) {
    /**
     * These strings are what installerKeyFor returns for every case except macOS on Intel.
     */
    Windows("windows"),
    Linux("linux"),
    Android("android"),
    MacOS("macos"),
}
