/*
 * Builds JavaScript source text for an HTML rich-text editor page. INSTALL is run once in the page
 * to define the global `wes` object, and format, color, link and insert each return a one-line
 * call to it. Those snippets only work after INSTALL has run in the same page, since they refer to
 * `wes`. Every text argument goes through string(), so it reaches the page as a double-quoted
 * JavaScript literal and never as raw code.
 */
package br.com.pritetec.inbox.ui

import br.com.pritetec.inbox.ui.composer.FormatCommand

/**
 * JavaScript do editor. [INSTALL] monta o objeto `wes` na página (exec,
 * quote, link, insert, removeQuote, seleção e HTML do `#wes-root`); as
 * outras funções geram as chamadas a ele.
 *
 * A seleção é guardada a cada selectionchange dentro do editor e volta
 * antes de cada comando, porque o foco pode sair da página entre o toque
 * no botão e o comando.
 *
 * O `insert` em bloco tira o bloco do cursor inteiro e o devolve como
 * cabeça + o que entra + resto, num insertHTML só (um passo do Desfazer),
 * e deixa o cursor logo depois do que entrou.
 *
 * Remover a citação é um delete só, do fim do bloco de cima até depois
 * dela: um passo do Desfazer, sem deixar o bloco vazio.
 */
object EditorScript {

    /**
     * The script is an immediately invoked function, and it looks up `#wes-root` once when it
     * runs, so that element must already exist. DOM methods and node getters are called through
     * captured prototypes, so names defined by page content cannot replace them. MAX_STEPS caps
     * the parent and last-child walks at 10000 steps. restore() first focuses the root. It keeps a
     * live selection that is already inside the root, otherwise falls back to the saved range, and
     * otherwise puts the caret at the start of the root. Every `wes` entry point except html()
     * restores the selection first.
     */
    val INSTALL: String = """
(function(){
  var D = Document.prototype, doc = document;
  function byId(id){ return D.getElementById.call(doc, id); }
  function make(tag){ return D.createElement.call(doc, tag); }
  function range(){ return D.createRange.call(doc); }
  function exec(c, a){ return D.execCommand.call(doc, c, false, a == null ? null : a); }
  var root = byId('wes-root');
  var saved = null;
  // Marca do WebKit para "começa outro parágrafo": o fim do que entra não se junta à linha seguinte.
  var NL = '<br class="Apple-interchange-newline">';
  function inRoot(n){ return !!n && (n === root || root.contains(n)); }
  function save(){ var s = getSelection(); if (s.rangeCount && inRoot(s.getRangeAt(0).startContainer)) saved = s.getRangeAt(0).cloneRange(); }
  function select(r){ var s = getSelection(); s.removeAllRanges(); s.addRange(r); }
  function restore(){
    root.focus();
    var s = getSelection();
    if (s.rangeCount && inRoot(s.getRangeAt(0).startContainer)) return;
    if (saved) { select(saved); return; }
    var r = range(); r.setStart(root, 0); r.collapse(true); select(r);
  }
  // Propriedades dos nós pelo protótipo: num <form>, um <input name="parentNode"> passaria na frente delas.
  var N = Node.prototype, E = Element.prototype;
  function getter(proto, key){ return Object.getOwnPropertyDescriptor(proto, key).get; }
  var parentOf = getter(N, 'parentNode'), nextOf = getter(N, 'nextSibling'), prevOf = getter(N, 'previousSibling');
  var firstOf = getter(N, 'firstChild'), lastOf = getter(N, 'lastChild'), typeOf = getter(N, 'nodeType'), textOf = getter(N, 'textContent'), nameOf = getter(N, 'nodeName');
  var MAX_STEPS = 10000;
  function topBlock(n){
    for (var k = 0; n && k < MAX_STEPS; k++) { var p = parentOf.call(n); if (p === root) return n; n = p; }
    return null;
  }
  function holder(nodes){ var d = make('div'); d.appendChild(nodes); return d; }
  function fragment(html){
    var t = make('div'); t.innerHTML = html;
    var f = D.createDocumentFragment.call(doc); while (t.firstChild) f.appendChild(t.firstChild); return f;
  }
  function blank(n){ return typeOf.call(n) === 1 && !textOf.call(n).replace(/\u00a0/g, '').trim() && !E.querySelector.call(n, 'img,table,hr'); }
  function trimStart(f){
    while (f.firstChild && (typeOf.call(f.firstChild) === 3 ? !textOf.call(f.firstChild).trim() : blank(f.firstChild) || nameOf.call(f.firstChild) === 'BR')) f.removeChild(f.firstChild);
    return f;
  }
  function caretAt(n, end){ var r = range(); r.selectNodeContents(n); r.collapse(!!end); select(r); }
  // O insertHTML do WebKit tira os <style> do que entra: saem antes e voltam pelo DOM no primeiro elemento inserido.
  var MARK = 'data-wes-styles';
  function takeStyles(box){
    var list = E.querySelectorAll.call(box, 'style'), out = [];
    for (var k = 0; k < list.length; k++) { out.push(list[k]); N.removeChild.call(parentOf.call(list[k]), list[k]); }
    var first = box.firstElementChild;
    if (out.length && first) E.setAttribute.call(first, MARK, '');
    return out;
  }
  function putStyles(styles, fallback){
    if (!styles.length) return;
    var m = E.querySelector.call(root, '[' + MARK + ']');
    if (m) E.removeAttribute.call(m, MARK);
    for (var k = styles.length - 1; k >= 0; k--) {
      if (m) N.insertBefore.call(m, styles[k], firstOf.call(m)); else root.insertBefore(styles[k], fallback);
    }
  }
  // O bloco do cursor sai inteiro e volta, num insertHTML só, como cabeça + o que entra + resto: um passo do Desfazer.
  function insertBlock(html){
    if (!getSelection().isCollapsed) exec('delete');
    var r = getSelection().getRangeAt(0);
    var box = holder(trimStart(fragment(html)));
    // Os <style> do que entra (assinatura HTML) saem antes e voltam no primeiro elemento dele. Os da cabeça e do resto
    // (a citação) o insertHTML também tira, mas os originais ficam: o delete do WebKit não os apaga.
    var styles = takeStyles(box);
    var block = topBlock(r.startContainer);
    if (!block) { exec('insertHTML', box.innerHTML); putStyles(styles, null); return; }
    var rest = false;
    // Linha vazia onde está o cursor (ex.: a primeira do e-mail): o texto entra no lugar dela, sem deixar linha em branco.
    if (!blank(block)) {
      var head = range(); head.setStartBefore(block); head.setEnd(r.startContainer, r.startOffset);
      var tail = range(); tail.setStart(r.startContainer, r.startOffset); tail.setEndAfter(block);
      var h = holder(head.cloneContents()), t = holder(tail.cloneContents());
      if (h.firstChild && blank(h.firstChild)) h.firstChild.innerHTML = '<br>';
      rest = !!t.firstChild && !blank(t.firstChild);
      while (h.lastChild) box.insertBefore(h.lastChild, box.firstChild);
      if (rest) while (t.firstChild) box.appendChild(t.firstChild);
    }
    var next = nextOf.call(block);
    if (!next && typeOf.call(block) === 1 && E.hasAttributes.call(block)) {
      // Último bloco com atributos (a citação, a assinatura, um alinhamento): no fim do documento o WebKit põe o que
      // entra dentro dele. Aqui vai pelo DOM, como antes (fora do Desfazer).
      while (box.firstChild) root.insertBefore(box.firstChild, block);
      root.removeChild(block);
    } else {
      var all = range();
      all.selectNode(block); select(all);
      exec('insertHTML', next ? box.innerHTML + NL : box.innerHTML);
    }
    putStyles(styles, next && parentOf.call(next) === root ? next : null);
    // Cursor logo depois do que entrou (antes do resto da linha), como antes.
    var last = next && parentOf.call(next) === root ? prevOf.call(next) : (next ? null : root.lastChild);
    if (last && last !== next) caretAt(last, !rest);
  }
  function lastLeaf(n){ for (var k = 0; lastOf.call(n) && k < MAX_STEPS; k++) n = lastOf.call(n); return n; }
  // Do fim do bloco de cima até depois da citação, num delete só: um passo do Desfazer, sem deixar o bloco vazio.
  function removeQuote(){
    var q = byId('wes-quote');
    if (!q) return;
    var s = getSelection(), keep = s.rangeCount ? s.getRangeAt(0).cloneRange() : saved;
    var prev = prevOf.call(q);
    if (!prev) { N.removeChild.call(parentOf.call(q), q); return; }
    var r = range(); r.selectNodeContents(prev); r.collapse(false);
    if (nextOf.call(q)) {
      // Com texto embaixo da citação: termina dentro dela, para a linha de baixo não se juntar à de cima.
      var e = lastLeaf(q);
      if (typeOf.call(e) === 3) r.setEnd(e, e.length); else r.setEndAfter(e);
    } else r.setEndAfter(q);
    select(r); exec('delete');
    if (keep && keep.startContainer !== root && inRoot(keep.startContainer)) select(keep);
  }
  EventTarget.prototype.addEventListener.call(doc, 'selectionchange', save);
  exec('defaultParagraphSeparator', 'div');
  window.wes = {
    exec: function(c, a){ restore(); exec(c, a); save(); },
    quote: function(){
      restore();
      var inQuote = D.queryCommandValue.call(doc, 'formatBlock') === 'blockquote';
      exec('formatBlock', inQuote ? 'div' : 'blockquote'); save();
    },
    link: function(url, label){
      restore();
      if (getSelection().isCollapsed) {
        var a = make('a'); a.href = url; a.textContent = label || url;
        exec('insertHTML', a.outerHTML);
      } else exec('createLink', url);
      save();
    },
    insert: function(html, block){ restore(); if (block) insertBlock(html); else exec('insertHTML', html); save(); },
    removeQuote: function(){ removeQuote(); save(); },
    hasSelection: function(){ restore(); return !getSelection().isCollapsed; },
    selection: function(){
      restore(); var s = getSelection();
      if (!s.rangeCount || s.isCollapsed) return '';
      var d = make('div'); d.appendChild(s.getRangeAt(0).cloneContents()); return d.innerHTML;
    },
    focus: function(){ restore(); },
    html: function(){ return root.innerHTML; }
  };
})();""".trimIndent()

    /**
     * Maps only the commands that become a bare execCommand name; Quote and ClearFormatting are
     * handled separately in format. For example, Bullets becomes
     * `wes.exec('insertUnorderedList')`.
     */
    private val EXEC: Map<FormatCommand, String> = mapOf(
        FormatCommand.Bold to "bold",
        FormatCommand.Italic to "italic",
        FormatCommand.Underline to "underline",
        FormatCommand.Bullets to "insertUnorderedList",
        FormatCommand.Numbers to "insertOrderedList",
        FormatCommand.AlignLeft to "justifyLeft",
        FormatCommand.AlignCenter to "justifyCenter",
        FormatCommand.AlignRight to "justifyRight",
    )

    /**
     * getValue throws NoSuchElementException for any command that is neither one of the two
     * special cases nor a key of EXEC. The command names are fixed strings, so they need no
     * escaping.
     */
    fun format(command: FormatCommand): String = when (command) {
        // Uses `wes.quote()`, which toggles: it reads the current formatBlock value and switches
        // between blockquote and div.
        FormatCommand.Quote -> "wes.quote()"
        // Two separate `wes.exec` calls. Each one restores the selection and saves it again, so
        // unlink acts on the same range that removeFormat just used.
        FormatCommand.ClearFormatting -> "wes.exec('removeFormat');wes.exec('unlink')"
        else -> "wes.exec('${EXEC.getValue(command)}')"
    }

    /**
     * The hex value is escaped like any text. For example, "#ff0000" gives `wes.exec('foreColor',
     * "#ff0000")`.
     */
    fun color(hex: String): String = "wes.exec('foreColor', ${string(hex)})"

    /**
     * On the page, an empty label falls back to the URL as the link text, because of `label ||
     * url`. A non-collapsed selection ignores the label and uses createLink instead.
     */
    fun link(url: String, label: String): String = "wes.link(${string(url)}, ${string(label)})"

    fun insert(html: String, block: Boolean): String = "wes.insert(${string(html)}, $block)"

    /**
     * String JavaScript com escape. Cobre os separadores de linha Unicode:
     * sem eles o literal quebra a linha do script silenciosamente. `<` sai
     * como `\u003c` para o HTML não fechar a tag <script> que o contém; no
     * JavaScript o valor da string continua o mesmo.
     */
    fun string(s: String): String = buildString(s.length + 2) {
        // The capacity covers the input plus the two quotes. Escapes only make the builder grow
        // past it.
        append('"')
        // Iterates over UTF-16 units. Each half of a surrogate pair is at least 0x20, so it is
        // copied as is and the pair stays intact in the literal.
        for (ch in s) {
            when (ch) {
                '"', '\\' -> append('\\').append(ch)
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '<' -> append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                '\u2028', '\u2029' -> append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                else -> if (ch.code < 0x20) {
                    append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                } else {
                    // Everything else is copied unchanged, including non-ASCII letters and `>`.
                    append(ch)
                }
            }
        }
        // The result is one complete double-quoted literal with no raw line breaks, so it can be
        // placed directly into a generated call.
        append('"')
    }
}
