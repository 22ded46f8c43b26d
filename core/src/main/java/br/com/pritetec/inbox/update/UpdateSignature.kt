package br.com.pritetec.inbox.update

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Verificação de assinaturas Ed25519; este lado só verifica. */
object UpdateSignature {

    /** Chave pública Ed25519 (X.509 SPKI, base64) usada por padrão. */
    const val PUBLIC_KEY = "MCowBQYDK2VwAyEAdpC6nXHTXfr4ZzhEXXpdCkEJXgflFE/lL6q8H+FY4qI="

    /**
     * Verifica se [signature] (base64) é assinatura Ed25519 válida da [message]
     * (UTF-8) sob [publicKey] (base64). Qualquer falha (chave malformada,
     * assinatura errada) vira `false`.
     */
    fun verify(message: String, signature: String, publicKey: String = PUBLIC_KEY): Boolean {
        // Any exception, such as bad base64 or an unavailable algorithm, becomes false.
        return runCatching {
            // The basic decoder rejects URL-safe or line-wrapped base64, so such input also yields
            // false.
            val decoder = Base64.getDecoder()
            val key = KeyFactory.getInstance("Ed25519")
                .generatePublic(X509EncodedKeySpec(decoder.decode(publicKey)))
            val sig = Signature.getInstance("Ed25519")
            sig.initVerify(key)
            // The signer must have signed these exact UTF-8 bytes.
            sig.update(message.toByteArray(Charsets.UTF_8))
            sig.verify(decoder.decode(signature))
        }.getOrElse { false }
    }
}
