package br.com.pritetec.inbox.editor.script

import org.mozilla.javascript.ClassShutter
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory

/**
 * Motor de interpretação puro Java (JavaScript "moderno", ES6+) executado sem
 * compilação JIT. Máquina virtual do usuário: limites de uso e verificadores de tempo.
 */
internal object SandboxFactory : ContextFactory() {

    private const val MAX_STACK = 500
    private const val INSTRUCTIONS_BETWEEN_CHECKS = 10_000

    override fun makeContext(): Context = super.makeContext().apply {
        setInterpretedMode(true)
        languageVersion = Context.VERSION_ES6
        // Rejects every Java class, so scripts cannot reach host objects.
        setClassShutter(ClassShutter { false })
        // The deadline is polled only every 10,000 instructions, so it can slightly overrun.
        instructionObserverThreshold = INSTRUCTIONS_BETWEEN_CHECKS
        maximumInterpreterStackDepth = MAX_STACK
    }

    override fun observeInstructionCount(cx: Context, instructionCount: Int) {
        // A context with no deadline runs unbounded, as in check.
        val deadline = cx.getThreadLocal(DEADLINE_KEY) as? Long ?: return
        if (System.nanoTime() > deadline) throw ScriptTimeout()
    }
}
