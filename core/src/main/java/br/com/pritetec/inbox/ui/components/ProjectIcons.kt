/*
 * Holds a fixed, ordered catalogue of project icon options and offers exact lookup by name and
 * free-text search over it. A map keyed by each option's name is built once when the object is
 * initialised, and `byName` reads from it. `search` and `fold` share a single normalisation: text
 * is lowercased, then Portuguese accented vowels and ç are mapped to plain letters. Query tokens
 * and each option's combined label, keywords and name go through this normalisation before they
 * are compared as substrings, so accents and case never affect a match.
 */
package br.com.pritetec.inbox.ui.components

/**
 * Catálogo curado de ícones de projeto. Cada entrada carrega [keywords] — termos
 * de busca por intenção ("rádio", "comida", "música"), comparados após a
 * normalização de [search].
 */
object ProjectIcons {
    /**
     * List order is the order `search` returns its results in, and the grouping comments above
     * each block have no effect on the code. The third string is matched by substring over the
     * whole folded text, so its commas only help reading. For example, the query "radio" matches
     * "rádio" in Antena and in Rádio, and also the "rádios" inside Antena's "portal de rádios".
     */
    val all: List<ProjectIconOption> = listOf(
        // Food & drink
        ProjectIconOption(FaGlyph.Utensils, "Talheres", "restaurante, comida, cardápio, refeição, almoço"),
        ProjectIconOption(FaGlyph.HatChef, "Chapéu de chef", "cozinheiro, chef, cozinha, receita, gastronomia"),
        ProjectIconOption(FaGlyph.Burger, "Hambúrguer", "lanche, lanchonete, fast food, delivery"),
        ProjectIconOption(FaGlyph.PizzaSlice, "Pizza", "pizzaria, comida, delivery"),
        ProjectIconOption(FaGlyph.MugHot, "Xícara", "café, cafeteria, chá, padaria"),
        ProjectIconOption(FaGlyph.WineGlass, "Taça de vinho", "vinho, bar, bebida, adega"),
        // Rádio & áudio
        ProjectIconOption(FaGlyph.TowerBroadcast, "Antena", "rádio, transmissão, emissora, portal de rádios, ao vivo"),
        ProjectIconOption(FaGlyph.Radio, "Rádio", "rádio, emissora, fm, am, estação"),
        ProjectIconOption(FaGlyph.Microphone, "Microfone", "locutor, locução, voz, gravação, estúdio"),
        ProjectIconOption(FaGlyph.Headphones, "Fones de ouvido", "áudio, som, ouvir, estúdio"),
        ProjectIconOption(FaGlyph.Music, "Música", "música, banda, som, canção"),
        ProjectIconOption(FaGlyph.Podcast, "Podcast", "podcast, programa, áudio, episódio"),
        // Eventos & comemoração
        ProjectIconOption(FaGlyph.ChampagneGlasses, "Brinde", "festa, evento, comemoração, champanhe, casamento"),
        ProjectIconOption(FaGlyph.CakeCandles, "Bolo", "aniversário, festa, doces, confeitaria"),
        ProjectIconOption(FaGlyph.Gift, "Presente", "presente, brinde, sorteio, festa"),
        ProjectIconOption(FaGlyph.MasksTheater, "Teatro", "teatro, show, espetáculo, cultura, arte"),
        ProjectIconOption(FaGlyph.Ticket, "Ingresso", "ingresso, evento, show, bilhete"),
        // Loja & moda
        ProjectIconOption(FaGlyph.Store, "Loja", "loja, comércio, vitrine, mercado"),
        ProjectIconOption(FaGlyph.CartShopping, "Carrinho", "compras, loja virtual, e-commerce, mercado"),
        ProjectIconOption(FaGlyph.BagShopping, "Sacola", "compras, moda, loja, presente"),
        ProjectIconOption(FaGlyph.Tag, "Etiqueta", "preço, promoção, oferta, desconto, classificados"),
        ProjectIconOption(FaGlyph.Shirt, "Camiseta", "roupa, moda, vestuário, confecção"),
        // Imóveis & mobilidade
        ProjectIconOption(FaGlyph.House, "Casa", "imóveis, imobiliária, casa, aluguel, lar"),
        ProjectIconOption(FaGlyph.Key, "Chave", "imóveis, aluguel, chaveiro, acesso"),
        ProjectIconOption(FaGlyph.Building, "Prédio", "empresa, escritório, condomínio, imóveis"),
        ProjectIconOption(FaGlyph.Car, "Carro", "carro, veículo, automóvel, oficina, concessionária"),
        ProjectIconOption(FaGlyph.Truck, "Caminhão", "entrega, frete, transporte, logística, mudança"),
        // Saúde
        ProjectIconOption(FaGlyph.HeartPulse, "Batimentos", "saúde, clínica, hospital, coração"),
        ProjectIconOption(FaGlyph.Stethoscope, "Estetoscópio", "médico, consulta, saúde, clínica"),
        ProjectIconOption(FaGlyph.Tooth, "Dente", "dentista, odontologia, sorriso"),
        // Educação & esporte
        ProjectIconOption(FaGlyph.GraduationCap, "Formatura", "educação, escola, curso, faculdade, ensino"),
        ProjectIconOption(FaGlyph.Book, "Livro", "livro, leitura, biblioteca, curso, editora"),
        ProjectIconOption(FaGlyph.Futbol, "Bola de futebol", "futebol, esporte, time, campeonato"),
        ProjectIconOption(FaGlyph.Dumbbell, "Haltere", "academia, musculação, treino, fitness"),
        ProjectIconOption(FaGlyph.PersonRunning, "Corrida", "corrida, esporte, atletismo, maratona"),
        // Viagem
        ProjectIconOption(FaGlyph.Plane, "Avião", "viagem, turismo, voo, passagem"),
        ProjectIconOption(FaGlyph.Suitcase, "Mala", "viagem, turismo, hotel, hospedagem"),
        ProjectIconOption(FaGlyph.UmbrellaBeach, "Praia", "praia, férias, turismo, verão, pousada"),
        ProjectIconOption(FaGlyph.MapLocationDot, "Mapa", "mapa, guia, cidade, local, endereço"),
        // Vida & pets
        ProjectIconOption(FaGlyph.Paw, "Pata", "pet, animais, cachorro, gato, veterinário"),
        // Mídia
        ProjectIconOption(FaGlyph.Camera, "Câmera", "foto, fotografia, fotógrafo"),
        ProjectIconOption(FaGlyph.Image, "Imagem", "imagem, galeria, fotos, arte"),
        ProjectIconOption(FaGlyph.Video, "Vídeo", "vídeo, filmagem, canal, youtube"),
        ProjectIconOption(FaGlyph.Film, "Filme", "cinema, filme, produtora"),
        ProjectIconOption(FaGlyph.Newspaper, "Jornal", "notícias, jornal, portal, revista, blog"),
        // Tecnologia & finanças
        ProjectIconOption(FaGlyph.Code, "Código", "programação, tecnologia, sistema, desenvolvimento, site"),
        ProjectIconOption(FaGlyph.Laptop, "Notebook", "tecnologia, informática, computador, software"),
        ProjectIconOption(FaGlyph.PiggyBank, "Cofrinho", "finanças, economia, poupança, dinheiro"),
        ProjectIconOption(FaGlyph.ChartLine, "Gráfico", "finanças, investimento, relatório, marketing"),
        ProjectIconOption(FaGlyph.Coins, "Moedas", "dinheiro, pagamento, cobrança, finanças"),
        ProjectIconOption(FaGlyph.Shield, "Escudo", "segurança, proteção, seguro, firewall"),
        ProjectIconOption(FaGlyph.Lock, "Cadeado", "segurança, senha, privacidade, acesso"),
        ProjectIconOption(FaGlyph.Briefcase, "Maleta", "empresa, negócios, trabalho, vagas, escritório"),
        // Serviços & ofícios
        ProjectIconOption(FaGlyph.Scissors, "Tesoura", "salão, cabeleireiro, barbearia, costura"),
        ProjectIconOption(FaGlyph.Hammer, "Martelo", "construção, reforma, obra, serviços"),
        ProjectIconOption(FaGlyph.Palette, "Paleta", "arte, design, pintura, criação"),
        ProjectIconOption(FaGlyph.Leaf, "Folha", "natureza, ecologia, plantas, jardim, orgânico"),
        ProjectIconOption(FaGlyph.Envelope, "Envelope", "e-mail, mensagem, correio, contato"),
    )

    /**
     * `associateBy` keeps the last entry for a repeated key, so if two options shared a name, only
     * the later one could be found by name.
     */
    private val byName: Map<String, ProjectIconOption> = all.associateBy { it.name }

    /**
     * A null name returns null without a lookup, and a name missing from the map also gives null.
     */
    fun byName(name: String?): ProjectIconOption? = name?.let { byName[it] }

    /** Remoção de acentos cobrindo as formas usadas em português. */
    private val ACCENTS: Map<Char, Char> = buildMap {
        "áàâãä".forEach { put(it, 'a') }
        "éèêë".forEach { put(it, 'e') }
        "íìîï".forEach { put(it, 'i') }
        "óòôõö".forEach { put(it, 'o') }
        "úùûü".forEach { put(it, 'u') }
        // Only lowercase forms are needed here, because `fold` lowercases before mapping. Any
        // character not in this map passes through unchanged.
        put('ç', 'c')
    }

    /**
     * Kotlin's `lowercase()` is locale-invariant, so results do not depend on the device language.
     * The capacity is only a sizing hint. For example, "Café Ç" folds to "cafe c".
     */
    internal fun fold(text: String): String = buildString(text.length) {
        for (ch in text.lowercase()) append(ACCENTS[ch] ?: ch)
    }

    /**
     * Filtra ícones contra [query]. Espaços e vírgulas separam palavras que precisam
     * todas casar (semântica AND). A comparação é case-insensitive e ignora acentos,
     * e alcança rótulo, [keywords] e nome enquanto a ordem original do catálogo é preservada.
     * Uma consulta sem palavras devolve todos os ícones.
     */
    fun search(query: String): List<ProjectIconOption> {
        // Only space and comma split tokens; a tab or other whitespace stays inside a token. Empty
        // pieces from repeated separators are dropped, so "Comida,, pizza" gives ["comida",
        // "pizza"].
        val tokens = fold(query).split(' ', ',').filter { it.isNotBlank() }
        // A query that is empty or holds only separators returns the catalogue list itself, not a
        // filtered copy.
        if (tokens.isEmpty()) return all
        // Each option's haystack is folded again on every call, and the cost grows with the number
        // of options times the number of tokens.
        return all.filter { option ->
            val haystack = fold("${option.label} ${option.keywords} ${option.name}")
            // Tokens contain no spaces or commas, so one token can never match across two of the
            // space-joined fields. Each token only needs to be a substring, not a whole word:
            // "car" matches Carro, Carrinho and "cardápio" under Talheres.
            tokens.all { it in haystack }
        }
    }
}
