package br.com.pritetec.inbox.data

import br.com.pritetec.inbox.api.AdminProject

/**
 * Sugestões do formulário de caixa de e-mail.
 *
 * - O projeto padrão é uma SUGESTÃO, não uma escolha: preenche o seletor
 *   quando o domínio da caixa casa com o domínio cadastrado do projeto.
 * - Com o projeto escolhido, a rota de envio vem do cadastro do projeto:
 *   WeS Mailer quando configurado, senão SMTP da própria caixa.
 */
object AdminSuggestions {

    /**
     * Projeto cujo domínio casa com o @domínio do e-mail
     * (igual, ou subdomínio: `loja.acme.com.br` sugere
     * `acme.com.br`). null = nenhum casa (ou o e-mail ainda não tem domínio).
     */
    fun projectForEmail(email: String, candidates: List<AdminProject>): AdminProject? {
        val domain = MailPresets.domainOf(email).removePrefix("www.")
        if (domain.isEmpty()) return null
        // The leading "." in the suffix test keeps "xacme.com.br" from matching "acme.com.br".
        // Projects with no domain, or one that cleans to empty, never match.
        return candidates
            .mapNotNull { p -> p.domain?.let { cleanDomain(it) }?.takeIf { it.isNotEmpty() }?.let { p to it } }
            .filter { (_, d) -> domain == d || domain.endsWith(".$d") }
            // mais específico vence: loja.acme.com.br manda para o projeto loja.acme.com.br
            .maxByOrNull { (_, d) -> d.length }
            ?.first
    }

    /** Normaliza o domínio como vem do cadastro do projeto (URL colada, www, caixa). */
    fun cleanDomain(d: String): String = d.trim().lowercase()
        .removePrefix("https://").removePrefix("http://")
        .trimEnd('/').substringBefore('/').removePrefix("www.")

    /**
     * Rótulo da rota de envio para o projeto escolhido. Sem projeto, SMTP da
     * caixa; null = o projeto não está na lista.
     */
    fun sendRoute(projectId: Long?, projects: List<AdminProject>): String? {
        if (projectId == null) return "SMTP da caixa"
        // An id missing from the list gives null, which is kept distinct from the no-project
        // label.
        val p = projects.firstOrNull { it.id == projectId } ?: return null
        return if (p.wesmailerConfigured) "WeS Mailer" else "SMTP da caixa"
    }

    /**
     * Lista humana de e-mails: separa por vírgula, tira os
     * vazios e duplicados — "" vira lista vazia.
     */
    fun splitList(text: String): List<String> = text.split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    /** Slug de um nome: minúsculas sem acento, só [a-z0-9] e hífens, até 60 caracteres. */
    fun slugify(name: String): String {
        // The two strings must stay aligned index by index and have the same length.
        val from = "áàâãäéèêëíìîïóòôõöúùûüçñ"
        val to = "aaaaaeeeeiiiiooooouuuucn"
        val sb = StringBuilder()
        for (c in name.lowercase()) {
            val i = from.indexOf(c)
            val ch = if (i >= 0) to[i] else c
            // Any other character, including spaces and punctuation, becomes '-'. Example: "Loja
            // São Paulo!" gives "loja-sao-paulo".
            sb.append(if (ch in 'a'..'z' || ch in '0'..'9') ch else '-')
        }
        return sb.toString()
            .replace(Regex("-+"), "-")
            .trim('-')
            .take(60)
    }
}
